package com.brinezo.usaproactive2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;

/**
 * Age editor of the settings page (slot 4, beside AgeDisplayFragment). Done or the keyboard's
 * done key stores the age (an empty field unsets it), shows it on the tile and saves.
 */
public class AgeEditFragment extends Fragment{
	public static final int fragIndex = 4;
	public static EditText ageET;
	static TextView ageTV;
	static LinearLayout doneBT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.age_edit, container, false);

		doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
		ageET = (EditText) rootView.findViewById(R.id.ageEditText);
		ageTV = (TextView) rootView.findViewById(R.id.ageTextView);

		ageET.setTypeface(Common.fontl);
		ageET.setTextSize(50);
		ageTV.setTypeface(Common.fontl);
		// 1..120: the BMR needs an age above 0 and the heart-rate limits one below 220.
		ageET.setFilters(new InputFilter[] {new InputFilterMinMax("1","120")});

		if(Common.mSetting.age != -1) {
			ageET.setText(String.valueOf(Common.mSetting.age),BufferType.EDITABLE);
		} else {
			// An unset age is pre-filled with 32, but it is stored only when it is confirmed.
			ageET.setText(String.valueOf(32));
		}
		ageTV.setText(R.string.AE_YR);

		ageET.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE){
					confirm();
					return true;
				}else{
					return false;
				}
			}
		});

		doneBT.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);
		doneBT.setBackgroundColor(SettingFragment.doneButtonColor);
		ageET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(ageET, InputMethodManager.SHOW_IMPLICIT);
					ageTV.setText(R.string.AE_YR);
				}
			}
		});
		Common.setESCKeyHld(ageET);
		// Same sizes as the age tile; getTextSize returns pixels.
		ageET.setTextSize(TypedValue.COMPLEX_UNIT_PX,AgeDisplayFragment.ageTV.getTextSize());
		ageTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,AgeDisplayFragment.ageSTV.getTextSize());

		return rootView;
	}

	static void confirm() {
		if(!ageET.getText().toString().equals("")) {
			Common.mSetting.age = Integer.parseInt(ageET.getText().toString());
			// The heart-rate limits follow the age, as the stride length follows the height.
			if (HeartRateEditFragment.upperAlertET != null) HeartRateEditFragment.setHRLimitETByAge();
		}
		else{
			Common.mSetting.age = -1;
		}

		AgeDisplayFragment.update();
		SettingFragment.moveOutEditView(fragIndex);
		Common.saveSetting();
	}
}
