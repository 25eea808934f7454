/*
 * Persists app state in the private SharedPreferences file "MyPREFERENCES", one JSON string per
 * key. The history, sleep and microActivity lists go through Gson, and the setting and
 * phone-setting objects use their own toJson and fromJson. Each save serializes a Common static
 * field and writes it with apply. Each load reads its key, returns false when nothing is stored,
 * and otherwise replaces the Common field with the parsed value. Every method reaches the
 * preferences through Common.mActivity, so that field must be set before any call.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LocalStorage {
	
	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so it
	 * does not report whether the write succeeded.
	 */
	static public void saveHistory(){
		Gson gson=new Gson();
		String json=gson.toJson(Common.history);
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=pref.edit();
		editor.putString("history", json);
		editor.apply();
		Common.printToast("saving local history weight");
	}
	static public boolean loadHistory(){
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json="";
		json = pref.getString("history", "");
		// When the key is absent, false is returned and Common.history is left as it was.
		// Otherwise the whole list is replaced.
		if(json!="" && json!=null ){
			// The anonymous TypeToken subclass captures the generic type ArrayList<History>, so
			// Gson builds History objects instead of generic maps.
			Common.history = gson.fromJson(json, new TypeToken<ArrayList<History>>(){}.getType());
			Common.printToast("loading local history weight");
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reads the stored copy, not Common.history, so unsaved entries are ignored. Sorts by date
	 * parsed as yyyy-MM-dd, dates that do not parse last, and returns the earliest, or "" when
	 * nothing is stored or the list is empty.
	 */
	static public String getHistoryFirstDate(){
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json="";
		List<History> history;
		json = pref.getString("history", "");
		if(json!="" && json!=null ){
			history = gson.fromJson(json, new TypeToken<ArrayList<History>>(){}.getType());
			Collections.sort(history, new Comparator<History>(){
				public int compare(History aHistory, History anotherHistory) {
					SimpleDateFormat inputDateFormat = 
						new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date aDate = null;
					try {
						if(aHistory.date!=null) aDate = inputDateFormat.parse(aHistory.date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Date anotherDate = null;
					try {
						if(anotherHistory.date!=null) anotherDate = inputDateFormat.parse(anotherHistory.date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				// a date that is missing or does not parse sorts last
				if(aDate==null || anotherDate==null) return (aDate==null ? 1 : 0) - (anotherDate==null ? 1 : 0);
				// Only reached when both dates parsed, so the ordering is ascending and index 0
				// holds the earliest date.
				return aDate.compareTo(anotherDate);
			}});
			// A stored list may be empty, which is why its size is checked before index 0 is read.
			if(history.size()!=0){
				return history.get(0).date;
			}else{
				return "";
			}
		}else{
			return "";
		}
	}
	
	//sleep
	static public void saveSleep(){
		// Sleep data follows the same pattern as history, under the key "sleep".
		Gson gson=new Gson();
		String json=gson.toJson(Common.sleep);
		SharedPreferences pref =Common.mActivity.getApplicationContext().
			getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=pref.edit();
			editor.putString("sleep", json);
			editor.apply();
			Common.printToast("saving local sleep weight");
	}
	static public boolean loadSleep(){
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json="";
		json = pref.getString("sleep", "");
		if(json!="" && json!=null ){
			Common.sleep = gson.fromJson(json, new TypeToken<ArrayList<Sleep>>(){}.getType());
			Common.printToast("loading local sleep weight");
			return true;
		}else{
			return false;
		}
	}
	
	//microActivity
	static public void saveMicroActivity(){
		// microActivity data follows the same pattern, under the key "microActivity".
		Gson gson=new Gson();
		String json=gson.toJson(Common.microActivity);
		SharedPreferences pref =Common.mActivity.getApplicationContext().
			getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=pref.edit();
			editor.putString("microActivity", json);
			editor.apply();
			Common.printToast("saving local microActivity weight");
	}
	static public boolean loadMicroActivity(){
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json="";
		json = pref.getString("microActivity", "");
		if(json!="" && json!=null ){
			Common.microActivity = gson.fromJson(json, new TypeToken<ArrayList<MicroActivity>>(){}.getType());
			Common.printToast("loading local microActivity weight");
			return true;
		}else{
			return false;
		}
	}
	
	//setting
	static public void saveSetting(){
		// The save time is stamped into lastUpdatedTime before serializing, so the stored JSON
		// carries it. Locale.US keeps the digits in ASCII.
		Calendar c=Calendar.getInstance();
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		// The result is GMT either way, because getTimeZone falls back to GMT for an ID it does
		// not recognise.
		df.setTimeZone(TimeZone.getTimeZone("gmt"));
		String formattedUpdateTime=df.format(c.getTime());
		Common.mSetting.lastUpdatedTime=formattedUpdateTime;
		String json=Common.mSetting.toJson();
		SharedPreferences pref =Common.mActivity.getApplicationContext().
					getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=pref.edit();
			editor.putString("settingData", json);
			editor.apply();
			Common.printToast("saving local setting weight");
	}
	static public boolean loadSetting(){
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		String json="";
		json = pref.getString("settingData", "");
		if(json!="" && json!=null ){
			// fromJson is called on the current setting object and is run twice. Its result, when
			// non-null, replaces Common.mSetting.
			if(Common.mSetting.fromJson(json)!=null){
				Common.mSetting=Common.mSetting.fromJson(json);
				Common.printToast("load local setting weight");
				Common.settingLoaded=true;
				return true;
			}else{

				// settingLoaded becomes true on every path, so callers can tell a load was
				// attempted even when it returned false.
				Common.settingLoaded=true;
				return false;
			}
		}else{
			Common.settingLoaded=true;
			Common.printToast("null setting json");	
			return false;
		}
	}
	
	
	/**
	 * Unlike saveSetting, this neither stamps an update time nor shows a toast. The matching load
	 * also leaves settingLoaded alone.
	 */
	static public void savePhoneSetting(){
		String json=Common.mPhoneSetting.toJson();
		SharedPreferences pref =Common.mActivity.getApplicationContext().
					getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=pref.edit();
			editor.putString("PhoneSettingData", json);
			editor.apply();
	}
	static public boolean loadPhoneSetting(){
		SharedPreferences pref =Common.mActivity.getApplicationContext().
				getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		String json="";
		json = pref.getString("PhoneSettingData", "");
		if(json!="" && json!=null ){
			if(Common.mPhoneSetting.fromJson(json)!=null){
				Common.mPhoneSetting=Common.mPhoneSetting.fromJson(json);
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
}
