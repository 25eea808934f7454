/*
 * Lets the user pick a gender with two image buttons. A tap stores 0 or 1 in
 * Common.mSetting.gender, redraws the buttons, refreshes GenderDisplayFragment, saves the setting
 * and closes this editor through SettingFragment. setButton lays out the pair for a given gender.
 * Its on flag chooses between showing only the chosen button and showing both with the chosen one
 * coloured.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class GenderEditFragment extends Fragment {

	/**
	 * Index by which SettingFragment identifies this editor when moving it out.
	 */
	public static final int fragIndex = 0;
    static ImageButton maleButton;
    static ImageButton femaleButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View rootView = inflater.inflate(R.layout.gender_edit, container, false);
    	Log.d("-----Act2Fit-----","Gender_Edit");
    	
        maleButton = (ImageButton)rootView.findViewById(R.id.maleImageButton);
        femaleButton = (ImageButton)rootView.findViewById(R.id.femaleImageButton);
       
        // Passing false keeps both buttons visible so the user can still switch.
        setButton(Common.mSetting.gender, false);   
      
    	maleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.mSetting.gender = 0;
				setButton(0, false);
				// This requires GenderDisplayFragment's views to have been created already.
				GenderDisplayFragment.setPic();
				Common.saveSetting();
				SettingFragment.moveOutEditView(GenderEditFragment.fragIndex);
			}    		
    	});
    	
    	femaleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.mSetting.gender = 1;
				setButton(1, false);
				GenderDisplayFragment.setPic();
				Common.saveSetting();
				SettingFragment.moveOutEditView(GenderEditFragment.fragIndex);
			}    		
    	});
    	
        return rootView;
    }
    
    public static void setWeight(View button, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        button.setLayoutParams(params);
    }
    
    /**
     * With on true, only the chosen button is shown at full width. With on false, both are shown
     * with weights 0.43 and 0.57, and only the coloured image marks the choice. Every caller in
     * this file passes false.
     */
    public static void setButton(int button_id, boolean on) {
        Log.d("XXXXAct2FitXXXX", "gender setButton(): button: " + button_id );
      
        switch(button_id) {
            case 0: // male
                if(on) {
                    setWeight(maleButton, 1);
                    setWeight(femaleButton, 0);
                    maleButton.setVisibility(View.VISIBLE);
                    femaleButton.setVisibility(View.INVISIBLE);
                }
                else {
                    // With zero base widths, the male button gets 43% and the female button 57% of
                    // the row.
                    setWeight(maleButton, 0.43f);
                    setWeight(femaleButton, 0.57f);
                    femaleButton.setVisibility(View.VISIBLE);
                    maleButton.setVisibility(View.VISIBLE);
                }
                maleButton.setImageResource(R.drawable.colored_male);
                femaleButton.setImageResource(R.drawable.female);
                break;
            case 1: // female
                if(on) {
                    setWeight(femaleButton, 1);
                    setWeight(maleButton, 0);
                    femaleButton.setVisibility(View.VISIBLE);
                    maleButton.setVisibility(View.INVISIBLE);
                }
                else {
                    setWeight(maleButton, 0.43f);
                    setWeight(femaleButton, 0.57f);
                    femaleButton.setVisibility(View.VISIBLE);
                    maleButton.setVisibility(View.VISIBLE);
                }
                maleButton.setImageResource(R.drawable.male);
                femaleButton.setImageResource(R.drawable.colored_female);
                break;
            // Neither button is coloured, since nothing is chosen yet.
            case -1: // unknown gender
                setWeight(maleButton, 0.43f);
                setWeight(femaleButton, 0.57f);
                maleButton.setImageResource(R.drawable.male);
                femaleButton.setImageResource(R.drawable.female);
                maleButton.setVisibility(View.VISIBLE);
                femaleButton.setVisibility(View.VISIBLE);
                break;
        }
    }
}
