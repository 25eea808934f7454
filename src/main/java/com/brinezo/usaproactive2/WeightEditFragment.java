/*
 * Edits the weight setting in a number field with a min/max input filter, prefilled from the
 * stored weight or 60 when none is set. Pressing the keyboard's done action or the done button
 * stores the value (an empty field stores -1), refreshes WeightDisplayFragment, asks
 * SettingFragment to slide this edit view out, saves the settings and starts a GoogleFit settings
 * update. It reads WeightDisplayFragment's static views for its text sizes, so that fragment's
 * view must exist before this one is created.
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
import android.widget.TextView.OnEditorActionListener;

/**
 * Lets the user edit the weight setting.
 */
public class WeightEditFragment extends Fragment {
	/**
	 * Passed to SettingFragment.moveOutEditView so it knows which edit view to move out.
	 */
	public static final int fragIndex = 6;
	static LinearLayout doneBT;
	static TextView weightTV;
	public static EditText weightET;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.weight_edit, container, false);

		doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
		weightET = (EditText) rootView.findViewById(R.id.weightEditText);
		weightTV = (TextView) rootView.findViewById(R.id.weightTextView);

		weightET.setTypeface(Common.fontl);
		weightET.setTextSize(50f);
		weightTV.setTypeface(Common.fontl);
		// The bounds reach InputFilterMinMax as strings.
		weightET.setFilters(new InputFilter[] { new InputFilterMinMax("1", "1000")});
		if (Common.mSetting.weight != -1) {
			weightET.setText(String.valueOf(Common.mSetting.weight), TextView.BufferType.EDITABLE);
			weightTV.setText(R.string.WE_KG);
		} else {
			weightET.setText(String.valueOf(60));
			weightTV.setText(R.string.WE_KG);
		}

		weightET.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Non-empty text becomes the new weight; an empty field means no weight and is
					// stored as -1, which WeightDisplayFragment shows as its placeholder.
					if(!weightET.getText().toString().equals("")) {
						Common.mSetting.weight = Integer.parseInt(weightET.getText().toString());
					}
					else {
						Common.mSetting.weight = -1;
					}

					// The display is refreshed before the edit view leaves, and only then is the
					// setting saved and sent to GoogleFit.
					WeightDisplayFragment.update();
					SettingFragment.moveOutEditView(fragIndex);
					Common.saveSetting();
					(new GoogleFit.GoogleFitUpdateSetting()).execute("");
					// True consumes the done action; any other action returns false so the default
					// handling runs.
					return true;
				}
				return false;
			}
		});

		doneBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the done action above, so a change to one should be made to both.
				if(!weightET.getText().toString().equals("")) {
					Common.mSetting.weight = Integer.parseInt(weightET.getText().toString());
				}
				else {
					Common.mSetting.weight = -1;
				}

				WeightDisplayFragment.update();
				SettingFragment.moveOutEditView(fragIndex);
				Common.saveSetting();
				(new GoogleFit.GoogleFitUpdateSetting()).execute("");
			}
		});
		((TextView) doneBT.getChildAt(0)).setTypeface(Common.fontl);
		doneBT.setBackgroundColor(SettingFragment.doneButtonColor);
		weightET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imgr = (InputMethodManager) Common.mActivity.getSystemService( Context.INPUT_METHOD_SERVICE);
					imgr.showSoftInput(weightET, InputMethodManager.SHOW_IMPLICIT);
					weightTV.setText(R.string.WE_KG);
				}
			}
		});

		Common.setESCKeyHld(weightET);

		// Replaces the 50sp set earlier with the display fragment's sizes; COMPLEX_UNIT_PX is
		// needed because getTextSize returns pixels, which a plain setTextSize would scale again.
		weightET.setTextSize(TypedValue.COMPLEX_UNIT_PX, WeightDisplayFragment.weightTV.getTextSize());
		weightTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, WeightDisplayFragment.weightSTV.getTextSize());

		return rootView;
	}
}
