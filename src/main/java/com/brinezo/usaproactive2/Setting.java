/*
 * Holds the device and user settings shared through Common.mSetting: default constants, a reset
 * that marks required profile fields with -1, a completeness check, two values derived from body
 * data, and JSON conversion with a shared Gson instance.
 */
package com.brinezo.usaproactive2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Preconditions;

class Setting{
	
	public static final int INTERVAL_TRAINING_ON_DEF = 0xff000000;
	public static final int HEART_RATE_LOWER_ALERT_DEF = 40;
	public static final int HEART_RATE_UPPER_ALERT_DEF = 120;
	public static final int INTERVAL_TRAINING_CYCLE_DEF = 5;
	public static final int INTERVAL_TRAINING_INTERVAL_DEF = 30;
	public static final int INTERVAL_TRAINING_REST_DEF = 30;	
	public static final int GOOGLE_FIT_ON_DEF = 0x0008;
	public static final byte ALARMON_DEF		=  (byte)0x80;	
	public static final byte GOALALERT_DEF 	= 0x02;
	public static final byte GENDER_DEF 	= 0x01;
	public static final byte HR24_DEF 	= (byte)0x80;
	public static final byte DISTUNIT_DEF = (byte)0x80;
	public static final byte GOALUNIT_DEF = 0x00;
	public static final long MOVE_DEF	= 0;
	public static final long PILL_DEF	= 0;
	public static final long HYDRATE_DEF = 0;
	public static final short MODE_ON_DEF	= 0x007f;
	/**
	 * 0x03fe sets bits 1 through 9, so every mask from 0x02 to 0x200 tested by the notification
	 * and call handlers passes by default.
	 */
	public static final short NOTIFICATION_ON_DEF	= 0x03fe;
	public static final int ALARMTIME_DEF	= 0x1132;
	public static final short REMINDER_ON_DEF = 0;
 public static final int WEIGHT_DEF = 60;
 public static final int HEIGHT_DEF = 170;
 public static final int AGE_DEF    = 32;
 public static final int SLENGTH_DEF    = 24;
 public static final int GOAL_DEF  = 10000;
 public static final int LANGUAGE_DEF = 0;
	
 public int height, weight, age, sLength, hrm, it, googleFitOn,language;
 public int goal, alarmTime;
 
 public long move,pill,hydrate;
 
 
 public byte gender, hr24, goalAlert, goalUnit, distUnit,alarmOn;
 
 /**
  * Each notificationOn bit gates one kind of alert sent to the device.
  */
 public short modeOn, reminderOn, notificationOn;
	 
 public String lastSyncTime;
 public String lastUpdatedTime;
	
 private static final Gson gson = new Gson();
	
	/**
	 * -1 marks the fields that isNoneUnset requires; hr24, goalUnit and distUnit get (byte)0x80,
	 * which is -128, so they count as set.
	 */
	public void unsetAll() {
		gender = (byte)-1;
		age = -1;
		height = -1;
		weight = -1;
		sLength = -1;
		hr24 = (byte)0x80;
		goalAlert = (byte)-1;
		goal = -1;
		goalUnit = (byte)0x80;
		distUnit = (byte)0x80;
		alarmOn = 0;
		alarmTime =0;
		lastSyncTime = new String("");
		lastUpdatedTime = new String("");
		hrm = -1;
		it = -1;
		googleFitOn = 0;
		language = 0;
		modeOn = 0x007f;
		reminderOn=0;
		notificationOn = 0x03fe;
		
		move = 0;
		pill = 0;
		hydrate = 0;
	}
	
	/**
	 * True only when none of the nine listed fields holds -1, e.g. false straight after unsetAll;
	 * both branches test the same fields.
	 */
	public boolean isNoneUnset() {
		if (BLE.needPersistentConnect())
		return (gender != -1 && age != -1 && height != -1 && weight != -1 && sLength != -1 && 
				goalAlert != (byte)-1 && goal != -1 && goalUnit != (byte)-1  && distUnit != (byte)-1 );
	     else
	    	return (gender != -1 && age != -1 && height != -1 && weight != -1 && sLength != -1 && 
						goalAlert != (byte)-1 && goal != -1 && goalUnit != (byte)-1  && distUnit != (byte)-1 );
	}
	
	 /**
	  * Returns 100 times the value, truncated. E.g. gender 1, weight 60, height 170, age 32 gives
	  * (600 + 1062.5 - 160 - 161) * 100 = 134150; any other gender adds 5 instead of subtracting
	  * 161, giving 150750. An age of 0 or below, or a negative result, gives 0.
	  */
	 public int  findBMR() {
		  int BMR= 0;
		  if (age <= 0) return(0);
		  if (gender == 1)
		    BMR= (int)((10*weight+6.25*(double)height-(double)(age*5)-161)*100);
		  else
		    BMR= (int)((10*weight+6.25*(double)height-(double)(age*5)+5)*100);
		  
		  if (BMR < 0) return 0;
		    
		  return BMR;
	 }
	 
	 /**
	  * Linear in weight, e.g. 60 gives 60*693 - 4500 = 37080.
	  */
	 public int findCalPerStep() {
		  return weight*693-4500;
	 }
	
	/**
	 * Serializes the shared Common.mSetting, not necessarily the object it is called on.
	 */
	public String toJson(){
	    return gson.toJson(Common.mSetting);
	 }

	 /**
	  * Throws IllegalArgumentException for null or empty input; returns a new object and leaves
	  * this one unchanged.
	  */
	 public Setting fromJson(String s){
	    $Gson$Preconditions.checkArgument(!TextUtils.isEmpty(s));
	    return gson.fromJson(s, Setting.class);
	 }
	
}
