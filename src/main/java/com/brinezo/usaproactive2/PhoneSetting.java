/*
 * Holds per-phone profile and SOS settings and converts them to and from JSON with one shared Gson
 * instance.
 */
package com.brinezo.usaproactive2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Preconditions;

class PhoneSetting{
	public String userName, headPhotoURL, lid, deviceName, macAddress, sosSMSNumber; 
	public int lastValidatedUType;
	public int themeColorIndex;
	public int storageMode;
	public boolean sosEnabled;
	public boolean inValidApp;
	public int tech;
	
	private static final Gson gson = new Gson();
	
	/**
	 * Resets every field to placeholder defaults, leaving SOS disabled.
	 */
	public void unsetAll() {
		lid = new String("0x000000");
		macAddress = new String("");
		deviceName = new String("PR000");
		userName = new String("Guest");
		headPhotoURL = new String("");
		lastValidatedUType = 0;
		themeColorIndex = 0;
		storageMode = 0;
		sosEnabled = false;
		sosSMSNumber = new String("00000000");
		inValidApp = false;
		tech= 0;
	}
	
	/**
	 * Serializes the shared Common.mPhoneSetting, not necessarily the object it is called on.
	 */
	public String toJson(){
	    return gson.toJson(Common.mPhoneSetting);
	 }

	 /**
	  * Throws IllegalArgumentException for null or empty input; returns a new object and leaves
	  * this one unchanged.
	  */
	 public PhoneSetting fromJson(String s){
	    $Gson$Preconditions.checkArgument(!TextUtils.isEmpty(s));
	    return gson.fromJson(s, PhoneSetting.class);
	 }

}
