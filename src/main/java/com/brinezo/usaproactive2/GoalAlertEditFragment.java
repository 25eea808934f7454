/*
 * Builds the settings page for the 12/24-hour choice and two goal alert flags, keeping three
 * checkboxes in step with the shared Common.mSetting. onCreateView finds and styles the views,
 * loads each box from the stored fields and wires the listeners. Every box click calls setSetting,
 * which rewrites all three fields from the current boxes. Done writes once more, refreshes two
 * display fragments, closes the edit view and only then saves.
 */
package com.brinezo.usaproactive2;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GoalAlertEditFragment extends Fragment{
	public static final int fragIndex =  9;

	/**
	 * These views live in static fields, so each inflation replaces them and setSetting reads
	 * whichever boxes were last assigned here.
	 */
	static TextView hr24TV, gAlertTV, d100TV;    
    static CheckBox hr24CB, gAlertCB, d100CB;
	static LinearLayout doneBT;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.goal_alert_edit, container, false);
    	
    	hr24TV = (TextView)rootView.findViewById(R.id.hr24TextView);    
    	hr24CB = (CheckBox)rootView.findViewById(R.id.hr24CheckBox);    
    	gAlertTV = (TextView)rootView.findViewById(R.id.goalAlertTextView);    
    	gAlertCB = (CheckBox)rootView.findViewById(R.id.goalAlertCheckBox);    
    	d100TV = (TextView)rootView.findViewById(R.id.displayOver100GoalTextView);    
    	d100CB = (CheckBox)rootView.findViewById(R.id.displayOver100GoalCheckBox);    
    	doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton); 

        // Must run after the lookups above, because it reads the parents of gAlertTV and d100TV.
        setWeightForPR102();

       	hr24TV.setTypeface(Common.fontl);         	
       	gAlertTV.setTypeface(Common.fontl);         	
       	d100TV.setTypeface(Common.fontl);         	
       	hr24TV.setTextSize(17);         	
    	gAlertTV.setTextSize(17);         	
    	d100TV.setTextSize(17);         	
    	
        // The drawable is found by name in the system resources at run time; getIdentifier returns
        // 0 when no such resource exists.
        int holoId = Resources.getSystem().getIdentifier("btn_check_holo_dark",
        "drawable", "android");
        hr24CB.setButtonDrawable(holoId);
        gAlertCB.setButtonDrawable(holoId);
        d100CB.setButtonDrawable(holoId);
        
        // Only the exact value 0x80 counts as 24-hour; any other stored value shows the box
        // unchecked, and setSetting writes back only 0x80 or 0.
        if (Common.mSetting.hr24 == (byte) 0x80){
        	hr24CB.setChecked(true); 
        }
        else{
        	hr24CB.setChecked(false);
        }
     
        // goalAlert is a bit field: value 2 drives gAlertCB and value 1 drives d100CB, so a stored
        // 3 checks both and a stored 1 checks only d100CB.
        if ((Common.mSetting.goalAlert & 2) == 2){ 
        	gAlertCB.setChecked(true);
        }
        else{
        	gAlertCB.setChecked(false);
        }

        if ((Common.mSetting.goalAlert & 1) == 1){ 
        	d100CB.setChecked(true);
        }
        else{
        	d100CB.setChecked(false);
        }
        
        // A click writes all three boxes into Common.mSetting at once; nothing is saved until
        // Done.
        hr24CB.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
            	setSetting();
            }	
        });
        gAlertCB.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
            	setSetting();
            }	
        });
        d100CB.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
            	setSetting();
            }	
        });

        
		doneBT.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
            	// Order: write the setting, refresh the display tiles (the alarm tile shows the
            	// 12/24 h choice), close this view, then persist.
            	setSetting();
                GoalAlertDisplayFragment.update();
                Hr24DisplayFragment.update();
				SettingFragment.moveOutEditView(fragIndex);
				Common.saveSetting();
            }	
        }); 
		
		((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);         	
		doneBT.setBackgroundColor(SettingFragment.doneButtonColor);
    	return rootView;
	}
    
	/**
	 * Rebuilds hr24 and goalAlert wholly from the boxes, so earlier values don't matter and any
	 * other goalAlert bits are dropped by the clear; e.g. 24-hour on, goal alert on, d100 off
	 * gives hr24 0x80 and goalAlert 2.
	 */
	void setSetting(){
		Common.mSetting.goalAlert = 0; // clear all goal alert bits
		
		if (hr24CB.isChecked()){
			Common.mSetting.hr24 = (byte)0x80;
		}
		else{ 
			Common.mSetting.hr24 = 0;
		}
		
		if (gAlertCB.isChecked()){
			Common.mSetting.goalAlert |= 2;
		}
		else{
 			Common.mSetting.goalAlert &= ~2;
 		}
		
		if (d100CB.isChecked()){
			Common.mSetting.goalAlert |= 1;
		}
		else{ 
			Common.mSetting.goalAlert &= ~1;
		}
	}
	
    /**
     * When BLE.needPersistentConnect() is false, sets weight 0.3 on the rows holding gAlertTV and
     * d100TV; each row must be a LinearLayout inside a LinearLayout or the casts throw
     * ClassCastException, and setLayoutParams is called again so the new weight takes effect.
     */
    void setWeightForPR102(){
        if (BLE.needPersistentConnect() == false){
            LinearLayout.LayoutParams llp;

            llp  = (LinearLayout.LayoutParams)((LinearLayout)gAlertTV.getParent()).getLayoutParams();
            llp.weight = 0.3f;
            ((LinearLayout)gAlertTV.getParent()).setLayoutParams(llp);

            llp  = (LinearLayout.LayoutParams)((LinearLayout)d100TV.getParent()).getLayoutParams();
            llp.weight = 0.3f;
            ((LinearLayout)d100TV.getParent()).setLayoutParams(llp);
        }
    }

}
