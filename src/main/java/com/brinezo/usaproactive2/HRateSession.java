/*
 * Holds one heart-rate recording as one byte per second between startTime and endTime, in
 * milliseconds, with 0 marking a missing second. addData places each reading by whole elapsed
 * seconds, and the find methods read the bytes as unsigned values from 0 to 255.
 */
package com.brinezo.usaproactive2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

class HRateSession{

    public long startTime,endTime;
    public List<Byte> data;

    public HRateSession(long startTime, long endTime, List<Byte> data) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = data;
    }
    /**
     * Returns the value at s, or the nearest earlier non-zero value, or 0 if there is none; s must
     * be a valid index.
     */
    byte getNonZeroData(int s){
    if(data.get(s)!=0)return data.get(s);
    for(int i=s-1;i>=0;i--)if(data.get(i)!=0)return data.get(i);
    return 0;
    }

    void addData(byte hRate, long dstTime){

        // Whole seconds are truncated, so 1999 ms counts as 1.
        long delta=TimeUnit.MILLISECONDS.toSeconds(dstTime-endTime);
        if(delta==1){data.add(hRate);endTime+=TimeUnit.SECONDS.toMillis(1);return;}
        // In the same second, the newer reading replaces the last one; this needs data to be
        // non-empty.
        if(delta==0){data.set(data.size()-1,hRate);return;}
        // fill skipped seconds with 0 and put the new value last
        for(int i=0;i<delta;i++){
            if(i!=delta-1)
            data.add((byte)0);
            else
            data.add(hRate);
            endTime+=TimeUnit.SECONDS.toMillis(1);
        }
    }
    
    long getLengthMin(){
    	long duration=endTime-startTime;
    	return TimeUnit.MILLISECONDS.toMinutes(duration);
    	
    }

    /**
     * Builds test data with one value per minute, each from 75 to 104.
     */
    static HRateSession genSample(long startTime, int minutes){
        Random random=new Random();
        long endTime=startTime+TimeUnit.MINUTES.toMillis(minutes);
        List<Byte> data=new ArrayList<>();
        for(int i=0;i<minutes;i++){
            data.add((byte)(75+random.nextInt(30)));
        }
        return new HRateSession(startTime,endTime,data);
    }
    
    int findMax(){
    	if(data.size()==0)return -1;
    	int max=0;int cur=0;
    	for(int i=0;i<data.size();i++){
    		// The &0xff mask reads bytes above 127 as 128 to 255 instead of as negatives.
    		cur=data.get(i)&0xff;
    		if(cur>max)max=cur;    		
    	}
    	if(max==0)return -1;
    	return max;
    }
    
    int findMaxPos(){
    	if(data.size()==0)return -1;
    	int max=0;int cur=0;int maxPos=0;
    	for(int i=0;i<data.size();i++){
    		cur=data.get(i)&0xff;
    		if(cur>max){
    			maxPos=i;
    			max=cur;
    			}
    	}
    	return maxPos;    	
    }
    
    int findMin(){
    	if(data.size()==0)return -1;
    	// 1000 lies above any byte value, so an unchanged min means no non-zero reading.
    	int min=1000;int cur=0;
    	for(int i=0;i<data.size();i++){
    		cur=data.get(i)&0xff;
    		if(cur!=0 && cur<min)min=cur;    		
    	}
    	if(min==1000)return -1;
    	return min;
    }
    
    int findAvg(){
    	int sum=0;int cur;int num=0;
    	for(int i=0;i<data.size();i++){
    		cur=data.get(i);
    		if(cur==0)continue;
    		sum+=cur&0xff;
    		num++;
    	}
    	// Takes an integer mean over the non-zero seconds only: 70, 71 and 0 give 141/2 = 70.
    	if(num!=0)return sum/num;
    	else return 0;    	
    }
    
    float findDurationInMinute(){
    	return (int)(endTime-startTime)/60/1000.0f;    	
    }
    
    int findDurationInSecond(){
    	return (int)(endTime-startTime)/1000;    	
    }

}
