/*
 * Shows the stored weight setting in two static text views: the number with a unit label, or a
 * placeholder with the unit hidden when the weight is -1. The views are static so other code can
 * call update() or setFontColor() without holding the fragment, but only after onCreateView has
 * filled them.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Displays the configured weight setting.
 */
public class WeightDisplayFragment extends Fragment {

	static View rootView;
	public static TextView weightTV, weightSTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.weight_display, container, false);

		weightTV = (TextView) rootView.findViewById(R.id.weightTextView);
		weightTV.setTypeface(Common.fontl);

		weightSTV = (TextView) rootView.findViewById(R.id.weightSubTextView);
		weightSTV.setTypeface(Common.fontl);

		update();

		return rootView;
	}

	/**
	 * set font color to the views in this fragment.
	 * 
	 * @param color the text color to apply
	 */
	public static void setFontColor(int color) {
		weightTV.setTextColor(color);
		weightSTV.setTextColor(color);
	}

	public static void update() {
		
		// -1 means no weight is set; INVISIBLE hides the unit label but keeps its space in the
		// layout.
		if (Common.mSetting.weight == -1) {
			weightTV.setText(R.string.WD_WEIGHT);
			weightSTV.setVisibility(View.INVISIBLE);
		} else {
			weightTV.setText(String.valueOf(Common.mSetting.weight));
			weightSTV.setVisibility(View.VISIBLE);
			weightSTV.setText(R.string.WD_KG);
		}
	}

}
