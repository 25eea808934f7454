/*
 * Inflates the interval-training display layout into the static rootView and logs when done.
 * IntervalTrainingEditFragment calls the static update hook after it changes the packed
 * interval-training setting.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntervalTrainingDisplayFragment extends Fragment {
	static View rootView;
	static LinearLayout iTrainingLL;
	static ImageView iTrainingIV;
	static TextView iTrainingTV;
	static ImageView cycleIV;
	static TextView intervalTV,intervalUnitTV,cycleTV;
	
	/**
	 * The inflated view goes into a field shared by every instance, so each new inflation replaces
	 * the previous one. Passing attachToRoot false leaves it to the fragment system to add the
	 * view to the container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.interval_training_display, container, 
			false);
		Log.d("-----Act2Fit-----","ITraining_Display - end");
		return rootView;
	}
	
	public static void update(){
	}
	
	public static void setFontColor(int color){
	}
}
