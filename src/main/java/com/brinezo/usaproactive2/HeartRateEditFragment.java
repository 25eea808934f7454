/*
 * Edits the heart-rate alert: an upper limit, a lower limit and an on/off flag, all packed into
 * the single int Common.mSetting.hrm. The upper limit sits in bits 0-7, the lower limit in bits
 * 8-15 and the flag in bits 16-23, and -1 means nothing is stored. onCreateView inflates the
 * layout, keeps the views in static fields, fills the fields from hrm or from age-based defaults,
 * and wires listeners that write back into hrm. An empty limit falls back to round((220 − age) ×
 * 0.8) for the upper and × 0.6 for the lower, so age 40 gives 144 and 108. The checkbox and the
 * keyboard actions keep the hrm flag and the 0x80 bit of modeOn in step; the Done button writes
 * only the limits.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;

public class HeartRateEditFragment extends Fragment{
	/**
	 * Passed to SettingFragment.moveOutEditView when editing ends, to say which edit view to
	 * close.
	 */
	public static final int fragIndex = 2;	//カスタマイズ時に要確認
	
	/**
	 * The views are static so that setHRLimitETByAge can reach them without an instance; they hold
	 * whatever the last onCreateView inflated.
	 */
	static EditText upperAlertET;
	static EditText lowerAlertET;
	static TextView heartRateRangeAlertTV;
	static CheckBox heartRateRangeAlertCB;
	static LinearLayout doneBT;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.heart_rate_edit, container, false);
		doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
		upperAlertET = (EditText) rootView.findViewById(R.id.upperAlertEditText);
		lowerAlertET = (EditText) rootView.findViewById(R.id.lowerAlertEditText);
		heartRateRangeAlertTV = (TextView) rootView.findViewById(R.id.heartRateRangeAlertTextView);
		heartRateRangeAlertCB = (CheckBox) rootView.findViewById(R.id.heartRateRangeAlertCheckBox);
		
		// Looks up the platform's holo-dark check drawable by name at run time, from the system
		// resources rather than the app's own.
		int checkBoxImage = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
		heartRateRangeAlertCB.setButtonDrawable(checkBoxImage);
		upperAlertET.setTypeface(Common.fontl);
		lowerAlertET.setTypeface(Common.fontl);
		upperAlertET.setTextSize(30);
		lowerAlertET.setTextSize(30);
		heartRateRangeAlertTV.setTypeface(Common.fontl);
		heartRateRangeAlertTV.setTextSize(20);
		// Both fields get an InputFilterMinMax built with the bounds "0" and "200"; the listeners
		// also mask each limit to 8 bits before packing it.
		upperAlertET.setFilters(new InputFilter[] {new InputFilterMinMax("0","200")});
		lowerAlertET.setFilters(new InputFilter[] {new InputFilterMinMax("0","200")});
		// Selecting all on focus means that typing replaces the old limit instead of appending to
		// it.
		upperAlertET.setSelectAllOnFocus(true);
		lowerAlertET.setSelectAllOnFocus(true);
		// Any bit set in bits 16-23 counts as the alert being on; an unset hrm (-1) shows it off.
		heartRateRangeAlertCB.setChecked(Common.mSetting.hrm != -1 && (Common.mSetting.hrm & 0x00FF0000) != 0);
		
		// Checking the box sets all eight flag bits and the modeOn bit; unchecking clears both.
		// For age 40 with nothing stored, a check leaves hrm = 144 | 108 << 8 | 0xFF0000 =
		// 16739472.
		heartRateRangeAlertCB.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// With no limits stored yet (-1), the age-based ones the fields show are stored
				// first, so the flag change below leaves no 255 limits.
				if (Common.mSetting.hrm == -1)
					Common.mSetting.hrm = (Math.round((220 - Common.mSetting.age) * 0.8f) & 0x000000FF) | ((Math.round((220 - Common.mSetting.age) * 0.6f) & 0x000000FF) << 8);
				if(heartRateRangeAlertCB.isChecked()){
					setHRMMode(true);
					Common.mSetting.hrm |= 0x00FF0000;
				} else {
					setHRMMode(false);
					Common.mSetting.hrm &= ~0x00FF0000;
				}
				// Hides the keyboard after a toggle, using the upper field's window token.
				InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(upperAlertET.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
		});
		
		upperAlertET.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Next action is handled; any other action returns false so the default
				// handling runs. The low byte gets the typed number or, if the field is empty, the
				// age-based 80% value; the alert is then switched on and focus moves to the lower
				// field.
				if(actionId==EditorInfo.IME_ACTION_NEXT){
					if (!upperAlertET.getText().toString().equals("")) {
						// Clearing with ~0xFF first leaves the lower limit and the flag bits
						// untouched.
						Common.mSetting.hrm = (Common.mSetting.hrm & ~0x000000FF) | (Integer.parseInt(upperAlertET.getText()
								.toString()) & 0x000000FF);
					}
					else{
						Common.mSetting.hrm = (Common.mSetting.hrm & ~0x000000FF) | (Math.round((220 - Common.mSetting.age) * 0.8f) & 0x000000FF);
					}
					heartRateRangeAlertCB.setChecked(true);
					setHRMMode(true);
					Common.mSetting.hrm |= 0x00FF0000;
					lowerAlertET.requestFocus();
					return true;
				}else{
					return false;
				}						
			}
		});
		
		lowerAlertET.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done ends the Next → Done keyboard path. It writes bits 8-15, switches the alert
				// on, refreshes the display, closes this edit view and saves.
				if(actionId==EditorInfo.IME_ACTION_DONE){
					if(!lowerAlertET.getText().toString().equals("")){
						// For example, typing 110 clears the old lower byte and adds 110 << 8 =
						// 28160.
						Common.mSetting.hrm = (Common.mSetting.hrm & ~0x0000FF00) | ((Integer.parseInt(lowerAlertET.getText().toString()) & 0x000000FF) << 8);
					}
					else{
						Common.mSetting.hrm = (Common.mSetting.hrm & ~0x0000FF00) | ((Math.round((220 - Common.mSetting.age) * 0.6f) & 0x000000FF) << 8);
					}
					heartRateRangeAlertCB.setChecked(true);
					Common.mSetting.hrm |= 0x00FF0000;
					
					setHRMMode(true);
					HeartRateDisplayFragment.update();
					SettingFragment.moveOutEditView(fragIndex);
					Common.saveSetting();
					return true;
				}else{
					return false;
				}
			}
		});
		
		upperAlertET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// In appMode 1 with a known age, every focus gain overwrites the field with
					// the age-based value and discards what was shown. The keyboard is shown on
					// focus gain and hidden on focus loss.
					if(Common.appMode==1 && Common.mSetting.age!=-1){
						upperAlertET.setText(String.valueOf(Math.round((220 - Common.mSetting.age)*0.8)),BufferType.EDITABLE);
					}
					InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(upperAlertET, InputMethodManager.SHOW_IMPLICIT);
				}else{
					InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(upperAlertET.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				}
			}
		});
		
		// Works the same way as the upper field, using the 60% value.
		lowerAlertET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(Common.appMode==1 && Common.mSetting.age!=-1){
						lowerAlertET.setText(String.valueOf(Math.round((220 - Common.mSetting.age)*0.6)),BufferType.EDITABLE);
					}
					InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(lowerAlertET, InputMethodManager.SHOW_IMPLICIT);
				}else{
					InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(lowerAlertET.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				}
			}
		});
		
		//Done ボタン　処理実装
		doneBT.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Writes both limits with the same rules as the keyboard actions, but leaves the
				// alert flag and modeOn as they are. It then saves before refreshing the display
				// and closing the view.
				if (!upperAlertET.getText().toString().equals("")) {
					Common.mSetting.hrm = (Common.mSetting.hrm & ~0x000000FF) | (Integer.parseInt(upperAlertET.getText()
							.toString()) & 0x000000FF);
				}
				else{
					Common.mSetting.hrm = (Common.mSetting.hrm & ~0x000000FF) | (Math.round((220 - Common.mSetting.age) * 0.8f) & 0x000000FF);
				}
				
				if(!lowerAlertET.getText().toString().equals("")){
					Common.mSetting.hrm = (Common.mSetting.hrm & ~0x0000FF00) | ((Integer.parseInt(lowerAlertET.getText().toString()) & 0x000000FF) << 8);
				}
				else{
					Common.mSetting.hrm = (Common.mSetting.hrm & ~0x0000FF00) | ((Math.round((220 - Common.mSetting.age) * 0.6f) & 0x000000FF) << 8);
				}
				Common.saveSetting();
				HeartRateDisplayFragment.update();
				SettingFragment.moveOutEditView(fragIndex);
			}
		});

		((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl); 	//カラフルDoneボタンにフォント適用
		doneBT.setBackgroundColor(SettingFragment.doneButtonColor); //カラフルDoneボタンに背景色適用
		
		Common.printToast("hrm Age: " + Common.mSetting.age);
		// With hrm stored, the fields show its low byte and bits 8-15. With hrm at -1 they show
		// the age-based defaults, which reach hrm only when a listener runs.
		if(Common.mSetting.hrm != -1){
			upperAlertET.setText(String.valueOf(Common.mSetting.hrm & 0xFF),BufferType.EDITABLE);
		}
		else{
			upperAlertET.setText(String.valueOf(Math.round((220 - Common.mSetting.age)*0.8f)),BufferType.EDITABLE);
		}
		
		if(Common.mSetting.hrm != -1){
			lowerAlertET.setText(String.valueOf((Common.mSetting.hrm >> 8) & 0xFF),BufferType.EDITABLE);
		}
		else{
			lowerAlertET.setText(String.valueOf(Math.round((220 - Common.mSetting.age)*0.6f)),BufferType.EDITABLE);
		}
		Common.setESCKeyHld(upperAlertET);
		return rootView;
	}

	
	//modeOnのHRMビット(0x80)を切り替える
	void setHRMMode(boolean on) {
		if(on)	Common.mSetting.modeOn |= 0x0080;
		else	Common.mSetting.modeOn &= ~0x0080;
	}

	/**
	 * Refills both fields from the current age. It changes only the views, not hrm, and needs
	 * onCreateView to have run so that the static fields are set.
	 */
	public static void setHRLimitETByAge(){
		upperAlertET.setText(String.valueOf(Math.round((220 - Common.mSetting.age)*0.8)),BufferType.EDITABLE);
		lowerAlertET.setText(String.valueOf(Math.round((220 - Common.mSetting.age)*0.6)),BufferType.EDITABLE);
	}
}
