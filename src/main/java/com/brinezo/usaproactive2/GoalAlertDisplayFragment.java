/*
 * Shows the goal-alert state as the row's background colour, and tapping its icon opens editor 9
 * through SettingFragment. setState tests the bit with value 2 in goalAlert. It records the
 * matching colour in SettingFragment.bgColor[9] and paints the row with it. update applies
 * Common.mSetting.goalAlert and needs onCreateView to have set rootView first.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GoalAlertDisplayFragment extends Fragment {

    static View rootView;
    static ImageView goalAlertStateIV;
    /**
     * Also the slot in SettingFragment.bgColor that setState writes.
     */
    private final int fragIndex = 9;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	rootView = inflater.inflate(R.layout.goal_alert_display, container, false); 
 
    	goalAlertStateIV = (ImageView)rootView.findViewById(R.id.goalAlertStateImageButton);
        
    	goalAlertStateIV.setImageResource(R.drawable.bullet2);
    	
        update();
    	
    	goalAlertStateIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SettingFragment.moveInEditView(fragIndex);
			}    		
    	});   
        
        return rootView;
    }

    public static void setState(int goalAlert) {
        // bit 1: goal alert enabled
        if((goalAlert & 2) != 0) {
            SettingFragment.bgColor[9] = "#FF0000";
            rootView.setBackgroundColor(Color.RED);
        }
        else {
            SettingFragment.bgColor[9] = "#DBC9DA";
            rootView.setBackgroundColor(Color.parseColor("#DBC9DA"));
        }
    }
    
    public static void update() {
        setState(Common.mSetting.goalAlert);
    }
    
}
