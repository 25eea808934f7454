/*
 * Edits the user's height and derives the stride length from it. onCreateView fills the field from
 * Common.mSetting.height, or with 170 when that is -1. The keyboard Done action and the Done
 * button both run the same save path: store the height, update the stride length and both display
 * fragments, close the edit view, save the settings and send them to Google Fit. The text sizes
 * are copied from HeightDisplayFragment's views, so that fragment must have built its views before
 * this one.
 */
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

public class HeightEditFragment extends Fragment{
	public static final int fragIndex = 5;	//カスタマイズ時に要確認
	public static EditText heightET;
	static TextView heightTV;
	static LinearLayout doneBT;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.height_edit, container, false);
		
		doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
		heightET = (EditText) rootView.findViewById(R.id.heightEditText);
		heightTV = (TextView) rootView.findViewById(R.id.heightTextView);

		heightET.setTypeface(Common.fontl);
		heightET.setTextSize(50);
		heightTV.setTypeface(Common.fontl);
		// The field's filter is built with the bounds "0" and "300".
		heightET.setFilters(new InputFilter[] {new InputFilterMinMax("0","300")});
		
		if(Common.mSetting.height != -1) {
			heightET.setText(String.valueOf(Common.mSetting.height),BufferType.EDITABLE);
			heightTV.setText(R.string.HE_CM);
		} else {
			// An unset height starts at 170, which is stored only when the user confirms.
			heightET.setText(String.valueOf(170));
			heightTV.setText(R.string.HE_CM);
		}
				
		heightET.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Non-empty input becomes the height and sets sLength to 40% of it, truncated, so
				// 170 gives 68. An empty field stores -1 and leaves sLength as it was, so
				// HeightDisplayFragment then shows its placeholder.
				if(actionId==EditorInfo.IME_ACTION_DONE){
					if(!heightET.getText().toString().equals("")) {
						Common.mSetting.height = Integer.parseInt(heightET.getText().toString());

						Common.mSetting.sLength = (int)(Common.mSetting.height*0.4);
						StrideLengthDisplayFragment.update();
					}
					else{
						Common.mSetting.height = -1;
					}
	
					HeightDisplayFragment.update();
					SettingFragment.moveOutEditView(fragIndex);
					Common.saveSetting();
					new GoogleFit.GoogleFitUpdateSetting().execute("");     //Google Fitへ設定を反映する
					return true;
				}else{
					return false;
				}
			}
		});
		
		//Done ボタン　処理実装
		doneBT.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Runs the same save path as the Done key above; when changing one, keep the two
				// in step.
				if(!heightET.getText().toString().equals("")) {
					Common.mSetting.height = Integer.parseInt(heightET.getText().toString());
					
					Common.mSetting.sLength = (int)(Common.mSetting.height*0.4);
					StrideLengthDisplayFragment.update();
				}
				else{
					Common.mSetting.height = -1;
				}

				HeightDisplayFragment.update();
				SettingFragment.moveOutEditView(fragIndex);
				Common.saveSetting();
				new GoogleFit.GoogleFitUpdateSetting().execute("");     //Google Fitへ設定を反映する
			}
		});
		
		((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl); //カラフルDoneボタンにフォント適用
		doneBT.setBackgroundColor(SettingFragment.doneButtonColor); //カラフルDoneボタンに背景色適用
		heightET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					InputMethodManager inputMethodManager = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(heightET, InputMethodManager.SHOW_IMPLICIT);
					// Resets the unit label on every focus gain. The keyboard is shown here but is
					// not hidden when focus is lost.
					heightTV.setText(R.string.HE_CM);
				}
			}
		});
		Common.setESCKeyHld(heightET);
		// getTextSize returns pixels, so COMPLEX_UNIT_PX keeps the sizes equal; this overrides the
		// setTextSize(50) above.
		heightET.setTextSize(TypedValue.COMPLEX_UNIT_PX,HeightDisplayFragment.heightTV.getTextSize()); //heightDispのテキストサイズと合わせる
		heightTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,HeightDisplayFragment.heightSTV.getTextSize()); //heightDispのテキストサイズと合わせる

		return rootView;
	}
}
