/*
 * Holds one day's activity record: a date string and a 16-byte block with the low byte of each
 * value first. Bytes 0-2 hold steps and 3-4 exercise time. Bytes 5-7 hold the goal, with the goal
 * unit in the top two bits of byte 7. Bytes 8-9 hold a per-step distance value, 10-12 calories per
 * step with the distance unit in the top bit of byte 12, and 13-15 BMR. The constructors pack
 * these from counts and the current settings; the getters unpack them and derive total calories,
 * goal percentage, and a weight and height worked back from the stored rates.
 */
package com.brinezo.usaproactive2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class History {
    public String date;
    /**
     * Always 16 bytes; the getters index it directly.
     */
    public byte[] hData = new byte[16];

    /**
     * Copies the first 16 bytes of the argument, so it must hold at least 16, and later changes to
     * the caller's array do not reach this record.
     */
    History(String date, byte[] hData){
    	this.date = date;
    	System.arraycopy(hData, 0, this.hData, 0, this.hData.length);	//指定バイト配列を全コピー
    }
    
    /**
     * Builds a record for a given date from raw counts. It takes the goal, the units, calories per
     * step and the full-day BMR from the current settings; the unused argument is not read.
     */
    History(String date, int steps, int unused, int Ex_time, int Distance){		//赤カード（動かないプロアクの歩数をもらうもの）用のHistory
    	this.date = date;
    	// The reads below need Common.mSetting; when it is null, a Setting is constructed and
    	// Common.loadSetting is called first.
    	if(Common.mSetting==null){
        	new Setting();
        	Common.loadSetting(null);
        }

    	byte hGoalUnit = Common.mSetting.goalUnit;
    	byte hDistUnit = Common.mSetting.distUnit;
    	// A zero stride length is replaced by 1 before the derived rates are computed.
    	if(Common.mSetting.sLength==0) Common.mSetting.sLength=1;
    	int hGoal = Common.mSetting.goal;
    	int hBMR = Common.mSetting.findBMR();
    	int hCal_per_step = Common.mSetting.findCalPerStep();
 
    	// Each value is split into bytes, lowest first; steps keep only 24 bits, so counts of
    	// 16777216 or more wrap.
    	hData[0] =(byte)(steps & 0xff);
    	hData[1] =(byte)((steps & 0xff00) >> 8);
    	hData[2] =(byte)((steps & 0xff0000) >> 16);
    	hData[3] =(byte)(Ex_time & 0xff);
    	hData[4] =(byte)((Ex_time & 0xff00) >> 8);
    	hData[5] =(byte)(hGoal & 0xff);
    	hData[6] =(byte)((hGoal & 0xff00) >> 8);
    	
    	// Byte 7 combines goal bits 16-21 with goalUnit's top two bits. For example, goal 0x012345
    	// with unit 0x80 gives 0x01 + 0x80 = 0x81.
    	hData[7] =(byte)(((hGoal & 0x3f0000) >> 16)+(hGoalUnit & 0xc0));
    	hData[8] =(byte)(Distance & 0xff);
    	hData[9] =(byte)((Distance & 0xff00) >> 8);
    	hData[10] =(byte)(hCal_per_step & 0xff);
    	hData[11] =(byte)((hCal_per_step & 0xff00) >> 8);
    	// Byte 12 likewise carries bits 16-22 of calories per step plus the distance unit's top
    	// bit.
    	hData[12] =(byte)(((hCal_per_step & 0x7f0000) >> 16)+(hDistUnit & 0x80));
    	hData[13] =(byte)(hBMR & 0xff);
    	hData[14] =(byte)((hBMR & 0xff00) >> 8);
    	hData[15] =(byte)((hBMR & 0xff0000) >> 16);
    }

    
    /**
     * Builds today's record, with BMR scaled to the part of the day that has already passed.
     */
    History(int steps, int Ex_time, int Distance){
    	date = Common.dateFormat.format(Calendar.getInstance().getTime());
    	if(Common.mSetting==null){
        	new Setting();
        	Common.loadSetting(null);
        }
    	
    	byte hGoalUnit = Common.mSetting.goalUnit;
    	byte hDistUnit = Common.mSetting.distUnit;
    	if(Common.mSetting.sLength==0) Common.mSetting.sLength=1;
    	int hGoal = Common.mSetting.goal;
    	int hCal_per_step = Common.mSetting.findCalPerStep();
    	
    	Date today = Calendar.getInstance().getTime();
    	// findBMR × minutes since midnight / 18 × 125 / 10000 works out to findBMR × minutes /
    	// 1440. At 12:00 (720 minutes), a BMR of 1000 stores 500; the product is computed in long.
    	long cal_BMR_M = (long)Common.mSetting.findBMR()*(DateUtil.getHourOfDay(today)*60+DateUtil.getMinute(today))/18;
    	long cal_BMR = cal_BMR_M*125/10000;
    	
    	hData[0] =(byte)(steps & 0xff);
    	hData[1] =(byte)((steps & 0xff00) >> 8);
    	hData[2] =(byte)((steps & 0xff0000) >> 16);
    	hData[3] =(byte)(Ex_time & 0xff);
    	hData[4] =(byte)((Ex_time & 0xff00) >> 8);
    	hData[5] =(byte)(hGoal & 0xff);
    	hData[6] =(byte)((hGoal & 0xff00) >> 8);
    	
    	hData[7] =(byte)(((hGoal & 0x3f0000) >> 16)+(hGoalUnit & 0xc0));
    	hData[8] =(byte)(Distance & 0xff);
    	hData[9] =(byte)((Distance & 0xff00) >> 8);
    	hData[10] =(byte)(hCal_per_step & 0xff);
    	hData[11] =(byte)((hCal_per_step & 0xff00) >> 8);
    	hData[12] =(byte)(((hCal_per_step & 0x7f0000) >> 16)+(hDistUnit & 0x80));
    	hData[13] =(byte)(cal_BMR & 0xff);
    	hData[14] =(byte)((cal_BMR & 0xff00) >> 8);
    	hData[15] =(byte)((cal_BMR & 0xff0000) >> 16);
    }
    
    /**
     * Today's record returns the stored setting. For other days, height is solved from 10·weight +
     * 6.25·height − 5·age + c, with c = −161 when gender is 1 and +5 otherwise. The float factors
     * reduce getBMR() to getBMR()/100, and the current age is used for every date.
     */
    public int getHeight(){
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	if(date.equals(dateFormat.format(Calendar.getInstance().getTime()))){ 	//今日の記録である場合はこれまでのSettingの値
    		return Common.mSetting.height;
    	}else{
    		if(Common.mSetting.gender==1){
    			return (int)((getBMR()*(float)180000/(float)125/(float)1440/(float)100+(float)161+Common.mSetting.age*5-getWeight()*10)/(float)6.25);
    		}else{
    			return (int)((getBMR()*(float)180000/(float)125/(float)1440/(float)100-(float)5+Common.mSetting.age*5-getWeight()*10)/(float)6.25);
    		}
    	}
    	
    }
    
    public float getBMI(){
    	// Weight divided by the square of height in metres, so 68 and 170 give about 23.5; a
    	// height of 0 gives Infinity.
    	return (float)((double)getWeight()/Math.pow(getHeight()/100.0f, 2));    	
    }

    public int getWeight(){		//今のところ逆計算での体重（毎日変わる）
    	// (calPerStep + 4500) / 693 with integer division, so 42600 gives 67.
    	return (getCalPerStep()+4500)/693;
    }
    
    public int getSteps(){
    	// Bytes are combined from the highest down, shifting 8 bits at each step.
    	int hSteps = Common.b2i(hData[2]);
		hSteps = (hSteps << 8)+Common.b2i(hData[1]);
		hSteps = (hSteps << 8)+Common.b2i(hData[0]);
		return hSteps;
    }

    public int getGoalInSteps(){
    	int hGoal = Common.b2i(hData[7])&0x7F;
    	hGoal = (hGoal << 8)+Common.b2i(hData[6]);
    	hGoal = (hGoal << 8)+Common.b2i(hData[5]);
    	return hGoal;
    }

    public int getExTime(){
    	int hExTime = Common.b2i(hData[4]);
    	hExTime = (hExTime << 8)+Common.b2i(hData[3]);
    	return hExTime;
    }
    
    public int getCalPerStep(){
    	// The top bit of byte 12 is masked off because it holds the distance unit.
    	int hCalPerStep = Common.b2i(hData[12])&0x7f;
    	hCalPerStep = (hCalPerStep << 8)+Common.b2i(hData[11]);
    	hCalPerStep = (hCalPerStep << 8)+Common.b2i(hData[10]);
    	return hCalPerStep;
    }
    
    public int getDistanceUnit(){
    	return Common.b2i(hData[12])&0x80;	//最上位ビット
    }
    
    public float getDistance(){
    	int Dist = Common.b2i(hData[9]);	//上位バイト
    	Dist = (Dist << 8)+Common.b2i(hData[8]); 	//下位バイト
    	// Stored value × steps / 10^7, so 7000 and 10000 steps give 7.0.
    	return (float)((double)Dist*getSteps()/10000000.0);
    }

    public int getBMR(){
    	int BMR = Common.b2i(hData[15]);
    	BMR = (BMR << 8)+Common.b2i(hData[14]);
    	BMR = (BMR << 8)+Common.b2i(hData[13]);
    	return BMR;
    }
    
    public int getTotalCal(){
    	// (calPerStep × steps / 10000 + BMR) / 100. For example, 5000 and 10000 steps give 5000,
    	// plus a BMR of 150000 gives 155000, which divides to 1550.
    	return (int)(((long)getCalPerStep()*(long)getSteps()/(long)10000)+getBMR())/100;
    }
    
    public int getGoalUnit(){
    	return Common.b2i(hData[7])&0xC0;	// top two bits: 0x80 calories, 0x40 distance, 0 steps
    }
    
    public int getGoalInPercent(){
    	
    	int hSteps = getSteps();
    	int hGoal = getGoalInSteps();
    	int hTottalCal = getTotalCal();
    	int hPercent=0;
    	
    	// Calorie goals (bit 0x80 of byte 7) compare total calories and all others compare steps;
    	// a zero goal gives 0. 5000 steps against a goal of 10000 gives 50, with integer division.
    	if(hGoal != 0) {	//ゼロディバイドの場合0%にする。
    		if((Common.b2i(hData[7])&0x80)!=0){
    			hPercent = hTottalCal *100/ hGoal;
    		}
    		else{
    			hPercent = hSteps*100 / hGoal;
    		}
    	}
    	return hPercent;
    }
    
    @Override
    public boolean equals(Object hs) {
    	// Two records are equal exactly when their date strings match; the byte data is not
    	// compared.
    	return (((History)hs).date.compareTo(this.date) == 0);
    }
}
