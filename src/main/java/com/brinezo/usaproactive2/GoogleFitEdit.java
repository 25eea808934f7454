/*
 * Runs the Google Fit settings page: a main switch, a Done button, a view-data button and a modal
 * setup dialog, all reading and writing bit flags in the shared Common.mSetting.googleFitOn.
 * onCreateView gets GoogleFit.mPlusClient connecting, inflates the page, wires it through
 * setUpPage and then opens the dialog. The dialog is built by setUpDialog on first use and kept in
 * a static field; later calls just show it again. Its boxes and radio group change single bits as
 * soon as they are touched. Saving happens only through the page's Done or the dialog's DONE,
 * which also starts background and real-time capture.
 */
package com.brinezo.usaproactive2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class GoogleFitEdit extends Fragment {
	private final int fragIndex = 11;

	/**
	 * Layout of googleFitOn: bits 0–2 hold the real-time interval index, 0x0008 is the main
	 * switch, 0x0010–0x0200 are six history flags and 0x1000–0x8000 are four real-time flags.
	 */
	public static final int MASK_GOOGLE_FIT_ON      = 0x0008;
	public static final int MASK_GOOGLE_FIT_H_WEIGHT= 0x0010;
	public static final int MASK_GOOGLE_FIT_H_HEIGHT= 0x0020;
	public static final int MASK_GOOGLE_FIT_H_SLEEP = 0x0040;
	public static final int MASK_GOOGLE_FIT_H_CALORIES = 0x0080;
	public static final int MASK_GOOGLE_FIT_H_DISTANCE = 0x0100;
	public static final int MASK_GOOGLE_FIT_H_STEPS = 0x0200;

	public static final int MASK_GOOGLE_FIT_RT_STEPS = 0x1000;
	public static final int MASK_GOOGLE_FIT_RT_DISTANCE = 0x2000;
	public static final int MASK_GOOGLE_FIT_RT_SPEED = 0x4000;
	public static final int MASK_GOOGLE_FIT_RT_LOCATION = 0x8000;
	public static final int MASK_GOOGLE_FIT_RT_ALL = (MASK_GOOGLE_FIT_RT_STEPS | MASK_GOOGLE_FIT_RT_DISTANCE | MASK_GOOGLE_FIT_RT_SPEED | MASK_GOOGLE_FIT_RT_LOCATION);

	/**
	 * Covers the low three bits, so a stored interval can be 0–7, though only 0–4 map to radio
	 * buttons.
	 */
	public static final int MASK_GOOGLE_FIT_RT_INTERVAL = 0x07;

	/**
	 * Set on the first showDialog; while it is non-null, setUpDialog and its listener wiring are
	 * skipped.
	 */
	static Dialog gFitDialog;
//------------------------------------------------------------------------------
	static View rootView;
	static View googleFitView; // dialog-view
//------------------------------------------------------------------------------
	static CheckBox weightCB, heightCB;
	static CheckBox caloriesHistCB, sleepHistCB, distanceHistCB,stepsHistCB;
	static CheckBox stepsRTCB, distanceRTCB,  speedRTCB,locationRTCB;
	static RadioGroup intervalRTRG;
//------------------------------------------------------------------------------
	static LinearLayout doneBT;
	static TextView viewDataBT;
	/**
	 * Set on a view-data press and cleared by a task posted for 10 s later.
	 */
	static boolean viewDataBTPressed;

//------------------------------------------------------------------------------
	static TextView gFitTV;
	static CheckBox gFitCB;

	@Override
	public View onCreateView(final LayoutInflater inflater, final android.view.ViewGroup container,Bundle savedInstanceState) {

		// Reuse an existing client and connect it if needed. Otherwise build one, and connect it
		// once that is done.
		if (GoogleFit.mPlusClient != null) {
			if (GoogleFit.mPlusClient.isConnected() == false) {
				GoogleFit.mPlusClient.connect();
			}
		} else {
			GoogleFit.buildFitnessClient(new Runnable() {
				@Override
				public void run() {
					GoogleFit.mPlusClient.connect();
				}
			});
		}

		// This inflation happens on every call; the main switch, Done and view-data of the view
		// returned are wired whatever the client's state.
		rootView = inflater.inflate(R.layout.google_fit_edit, container, false);
		setUpPage();


		// The setup dialog opens on every creation of this view, whether or not the main switch is
		// on.
		showDialog();
		return rootView;
	}
//*************************************************************************
	void setUpPage(){
		// Lookups use rootView, so this must follow the inflation in onCreateView.
		gFitTV  = (TextView) rootView.findViewById(R.id.googleFitTextView);  
		gFitCB = (CheckBox) rootView.findViewById(R.id.googleFitCheckBox);
		viewDataBT = (TextView) rootView.findViewById(R.id.viewDataTV);
		doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
   
//--------- font ---------
		gFitTV.setTypeface(Common.fontl);
		gFitTV.setTextSize(17);
		viewDataBT.setTypeface(Common.fontr);
		viewDataBT.setTextSize(20);
		
//--------- checkbox ---------
		int holoId = Resources.getSystem().getIdentifier("btn_check_holo_dark",
				"drawable", "android");
		gFitCB.setButtonDrawable(holoId);

//--------- other ---------
    	Log.d("-----Act2Fit-----", "Age_Edit");

		if ((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_ON) == MASK_GOOGLE_FIT_ON){ 
			gFitCB.setChecked(true);
		}
		else{
			gFitCB.setChecked(false);
		}
		
		gFitCB.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
            	setSetting();
            }	
        }); 
   
		// Only refreshes the display tile and saves; the switch and dialog flags were already
		// written into Common.mSetting as they changed.
		doneBT.setOnClickListener(new View.OnClickListener() {
            @Override 
           public void onClick(View v) {
				GoogleFitDisplayFragment.update();
				Common.saveSetting();
            }	
        }); 

		viewDataBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading needs a connected client; without one a toast asks the user to log in
				// and nothing else happens.
				if (GoogleFit.mPlusClient.isConnected()){
					if (viewDataBTPressed) return; // can be pressed only once until 10 sec is elapsed
					viewDataBTPressed = true;

					new GoogleFit.GoogleFitLoadData().execute("");

					// The Handler binds to the looper of the clicking thread, the UI thread, so
					// the flag is cleared there after 10000 ms.
					Handler handler = new Handler();

					handler.postDelayed(new Runnable(){
						@Override  
						public void run() {  
							viewDataBTPressed = false;
						}  
					}, 10000);

				}else {
					Common.printSysToast(Common.mActivity.getString(R.string.GFE_PLEASE_LOGIN_VIA_GOOGLE_FIRST));
				}
			}
		});

		((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);

	}
//*************************************************************************
	void setSetting() {
		// Turning the switch on needs a connected client: then the ON bit is set and the dialog is
		// shown again; otherwise a toast shows and the box is unchecked, which does not come back
		// here since only a click listener is attached. Turning it off clears the bit and stops
		// real-time capture. Nothing is saved here.
		if (gFitCB.isChecked()) {
			if (GoogleFit.mPlusClient.isConnected()) {
				Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_ON;
				showDialog();
			} else {
				Common.printSysToast(Common.mActivity.getString(R.string.GFE_PLEASE_LOGIN_VIA_GOOGLE_FIRST));
				gFitCB.setChecked(false);
			}
		} else {
			Common.mSetting.googleFitOn &=
					~MASK_GOOGLE_FIT_ON;
			GoogleFit.stopRealTimeCapture();
		}
	}

	/**
	 * Recursion reaches every descendant: a non-group returns a list of just itself, so each leaf
	 * view lands in the result, and a group with no children yields an empty list.
	 */
	private ArrayList<View> getAllChildren(View v) {

		if (!(v instanceof ViewGroup)) {
			ArrayList<View> viewArrayList = new ArrayList<>();
			viewArrayList.add(v);
			return viewArrayList;
		}

		ArrayList<View> result = new ArrayList<>();

		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {

			View child = vg.getChildAt(i);

			ArrayList<View> viewArrayList = new ArrayList<>();
			viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));

			result.addAll(viewArrayList);
		}
		return result;
	}
	/**
	 * setTextSize(float) takes scaled pixels; CheckBox and RadioButton are TextView subclasses, so
	 * every text widget found gets this size.
	 */
	void setAllViewsTextSize(View v, float size){
		for(View view : getAllChildren(v)){
			if(view instanceof TextView){
				((TextView) view).setTextSize(size);
			}
			if(view instanceof CheckBox){
				((CheckBox) view).setTextSize(size);
			}
			if(view instanceof RadioButton){
				((RadioButton) view).setTextSize(size);
			}
		}
	}
	void setAllViewsTypeFace(View v, Typeface tf){
		for(View view : getAllChildren(v)){
			if(view instanceof TextView){
				((TextView) view).setTypeface(tf);
			}
			if(view instanceof CheckBox){
				((CheckBox) view).setTypeface(tf);
			}
			if(view instanceof RadioButton){
				((RadioButton) view).setTypeface(tf);
			}
		}
	}
	/**
	 * The content view is inflated with a null parent on Common.mActivity because the AlertDialog
	 * hosts it; size 15 and Common.fontr go to every text view before the individual boxes are
	 * looked up.
	 */
	void setUpDialog(){

		googleFitView = View.inflate(Common.mActivity, R.layout.google_fit_setup, null);
		setAllViewsTextSize(googleFitView, 15);
		setAllViewsTypeFace(googleFitView, Common.fontr);

		weightCB = (CheckBox) googleFitView.findViewById(R.id.weightCB);
		heightCB = (CheckBox) googleFitView.findViewById(R.id.heightCB);
		caloriesHistCB = (CheckBox) googleFitView.findViewById(R.id.caloriesHistCB);
		sleepHistCB = (CheckBox) googleFitView.findViewById(R.id.sleepHistCB);
		distanceHistCB = (CheckBox) googleFitView.findViewById(R.id.distanceHistCB);
		stepsHistCB = (CheckBox) googleFitView.findViewById(R.id.stepsHistCB);
		stepsRTCB = (CheckBox) googleFitView.findViewById(R.id.stepsRTCB);
		distanceRTCB = (CheckBox) googleFitView.findViewById(R.id.distanceRTCB);
		speedRTCB = (CheckBox) googleFitView.findViewById(R.id.speedRTCB);
		locationRTCB = (CheckBox) googleFitView.findViewById(R.id.locationRTCB);
		intervalRTRG=(RadioGroup) googleFitView.findViewById(R.id.intervalRG);

		// Just for PR102
        setDisabledCBForPR102();

		// Each box mirrors its own mask bit; e.g. googleFitOn 0x1018 checks weightCB and stepsRTCB
		// and none of the other boxes here.
		weightCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_H_WEIGHT) == MASK_GOOGLE_FIT_H_WEIGHT);
		heightCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_H_HEIGHT) == MASK_GOOGLE_FIT_H_HEIGHT);
		caloriesHistCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_H_CALORIES) == MASK_GOOGLE_FIT_H_CALORIES);
		sleepHistCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_H_SLEEP) == MASK_GOOGLE_FIT_H_SLEEP);
		distanceHistCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_H_DISTANCE) == MASK_GOOGLE_FIT_H_DISTANCE);
		stepsHistCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_H_STEPS) == MASK_GOOGLE_FIT_H_STEPS);
		stepsRTCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_RT_STEPS) == MASK_GOOGLE_FIT_RT_STEPS);
		distanceRTCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_RT_DISTANCE) == MASK_GOOGLE_FIT_RT_DISTANCE);
		speedRTCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_RT_SPEED) == MASK_GOOGLE_FIT_RT_SPEED);
		locationRTCB.setChecked((Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_RT_LOCATION) == MASK_GOOGLE_FIT_RT_LOCATION);

		Common.printToast("googleFitOn@interval: "+(Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_RT_INTERVAL));

		// Maps the index to the radio child at the same position, so the group's first five
		// children must be RadioButtons in index order; stored values 5–7 leave no button checked
		// here.
		switch (Common.mSetting.googleFitOn & MASK_GOOGLE_FIT_RT_INTERVAL){
			case 0: ((RadioButton)intervalRTRG.getChildAt(0)).setChecked(true); break;
			case 1: ((RadioButton)intervalRTRG.getChildAt(1)).setChecked(true); break;
			case 2: ((RadioButton)intervalRTRG.getChildAt(2)).setChecked(true); break;
			case 3: ((RadioButton)intervalRTRG.getChildAt(3)).setChecked(true); break;
			case 4: ((RadioButton)intervalRTRG.getChildAt(4)).setChecked(true); break;
		}

		// Listeners are attached only after the loading above, so loading does not fire them; from
		// here on each toggle sets or clears just its own bit and leaves the others and the
		// interval untouched.
		weightCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_H_WEIGHT;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_H_WEIGHT;
				}
			}
		});

		heightCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_H_HEIGHT;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_H_HEIGHT;
				}
			}
		});

		caloriesHistCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_H_CALORIES;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_H_CALORIES;
				}
			}
		});

		sleepHistCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_H_SLEEP;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_H_SLEEP;
				}
			}
		});

		distanceHistCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_H_DISTANCE;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_H_DISTANCE;
				}
			}
		});

		stepsHistCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_H_STEPS;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_H_STEPS;
				}
			}
		});

		stepsRTCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_RT_STEPS;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_RT_STEPS;
				}
			}
		});

		distanceRTCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_RT_DISTANCE;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_RT_DISTANCE;
				}
			}
		});

		speedRTCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_RT_SPEED;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_RT_SPEED;
				}
			}
		});

		locationRTCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked){
					Common.mSetting.googleFitOn |= MASK_GOOGLE_FIT_RT_LOCATION;
				}
				else{
					Common.mSetting.googleFitOn &= ~MASK_GOOGLE_FIT_RT_LOCATION;
				}
			}
		});

		// Replaces only the low three bits with the chosen index: e.g. 0x1018 with intervalRB3
		// becomes (0x1018 & ~0x7) | 3 = 0x101B. Any other id leaves the value unchanged.
		intervalRTRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
				case R.id.intervalRB0: Common.mSetting.googleFitOn = (Common.mSetting.googleFitOn & ~MASK_GOOGLE_FIT_RT_INTERVAL) | 0; break;
				case R.id.intervalRB1: Common.mSetting.googleFitOn = (Common.mSetting.googleFitOn & ~MASK_GOOGLE_FIT_RT_INTERVAL) | 1; break;
				case R.id.intervalRB2: Common.mSetting.googleFitOn = (Common.mSetting.googleFitOn & ~MASK_GOOGLE_FIT_RT_INTERVAL) | 2; break;
				case R.id.intervalRB3: Common.mSetting.googleFitOn = (Common.mSetting.googleFitOn & ~MASK_GOOGLE_FIT_RT_INTERVAL) | 3; break;
				case R.id.intervalRB4: Common.mSetting.googleFitOn = (Common.mSetting.googleFitOn & ~MASK_GOOGLE_FIT_RT_INTERVAL) | 4; break;
				}
			}
		});

	}

	/**
	 * An existing dialog is reshown as is, so its boxes keep their last state. Otherwise the
	 * content is built and a non-cancelable AlertDialog is shown on Common.mActivity; Back does
	 * not close it, and DONE is its only button.
	 */
	void showDialog(){
		if (gFitDialog != null) {
			gFitDialog.show();
			return;
		}
		setUpDialog();

		gFitDialog = new AlertDialog.Builder(Common.mActivity)
				.setView(googleFitView)
				.setCancelable(false)
				.setPositiveButton(R.string.DONE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Starts GoogleFit.GoogleFitBG with an empty string, starts real-time
						// capture, saves the setting and then closes the dialog.
						Common.printToast("start Google Fit");
						new GoogleFit.GoogleFitBG().execute("");
						GoogleFit.startRealTimeCapture();
						Common.saveSetting();
						dialog.cancel();
					}
				})
				.show();
	}

    /**
     * When BLE.needPersistentConnect() is false, the steps, distance and speed real-time boxes
     * can't be toggled; location stays enabled. Loading runs after this, so the disabled boxes
     * still show their stored bits.
     */
    void setDisabledCBForPR102() {
        if (BLE.needPersistentConnect() == false) {
            stepsRTCB.setEnabled(false);
            distanceRTCB.setEnabled(false);
            speedRTCB.setEnabled(false);
        }
    }
}
