/*
 * Shows one Weight entry as five values (weight, BMI, water, fat and bone), each truncated to a
 * whole number, with fixed fonts, sizes and colors. The value views and setters are static so
 * WeightFragment can push an entry through setAllResult after rebuilding the list; they work only
 * once onCreateView has run. A touch listener on the results area turns vertical drags into steps
 * through Common.weight, moving WeightFragment.curIndex and refreshing the date line and the
 * values together.
 */
package com.brinezo.usaproactive2;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Suppresses the lint check for an onTouch handler that does not call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class WeightResultFragment extends Fragment {

	public View mView;

	TextView weightTitleTV, waterTitleTV, fatTitleTV, boneTitleTV, bmiTitleTV;

	/**
	 * Static so the static setters can reach them; each new view creation replaces them.
	 */
	static TextView weightValueTV, bmiValueTV, waterValueTV, fatValueTV,
			boneValueTV;

	/**
	 * Y where the last step happened, or where the touch began. It is shared by all instances.
	 */
	static float oldY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.weight_result, container, false);

		getAllViews();
		setTextViewStyle();
		setHandlers();

		// An empty list leaves the layout's default text in place.
		if(Common.weight.size() != 0) {
			setAllResult(Common.weight.get(Common.weight.size() - 1));
		}

		return mView;
	}

	/**
	 * The listener sits on the weight value view's great-grandparent, so that ancestor must stay a
	 * LinearLayout in the layout.
	 */
	void setHandlers() {
		((LinearLayout) weightValueTV.getParent().getParent().getParent()).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				// Dragging up more than 5 px past oldY moves to the next (newer) entry; dragging
				// down moves to the older one. Example: from oldY 100, reaching 94 steps once and
				// sets oldY to 94, and 90 then does nothing. oldY moves even at the list ends. A
				// new touch starts from where it lands.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) oldY = ev.getY();
				if (oldY - 5 > ev.getY()) {
					// The bound checks keep curIndex inside the list, so drags past either end
					// change nothing on screen.
					if (WeightFragment.curIndex < Common.weight.size() - 1) {
						WeightFragment.curIndex++;

						WeightFragment.setDate(WeightFragment.curIndex);
						setAllResult(Common.weight.get(WeightFragment.curIndex));
					}
					oldY = ev.getY();
				} else if (oldY + 5 < ev.getY()) {
					if (WeightFragment.curIndex > 0) {
						WeightFragment.curIndex--;

						WeightFragment.setDate(WeightFragment.curIndex);
						setAllResult(Common.weight.get(WeightFragment.curIndex));
					}
					oldY = ev.getY();
				}

				// Common.printToast gets the index and the raw action code on every event,
				// including moves too small to step.
				Common.printToast("curIndex:" + WeightFragment.curIndex);

				Common.printToast("motionEvent.action: " + ev.getAction());
				// True consumes the gesture, which keeps the MOVE events coming after DOWN.
				return true;
			}
		});
	}

	void getAllViews() {
		weightValueTV = (TextView) mView.findViewById(R.id.weight_result_weight_value);
		waterValueTV = (TextView) mView.findViewById(R.id.weight_result_water_value);
		bmiValueTV = (TextView) mView.findViewById(R.id.weight_result_bmi_value);
		fatValueTV = (TextView) mView.findViewById(R.id.weight_result_fat_value);
		boneValueTV = (TextView) mView.findViewById(R.id.weight_result_bone_value);

		weightTitleTV = (TextView) mView.findViewById(R.id.weight_result_weight_title);
		waterTitleTV = (TextView) mView.findViewById(R.id.weight_result_water_title);
		bmiTitleTV = (TextView) mView.findViewById(R.id.weight_result_bmi_title);
		fatTitleTV = (TextView) mView.findViewById(R.id.weight_result_fat_title);
		boneTitleTV = (TextView) mView.findViewById(R.id.weight_result_bone_title);
	}

	void setTextViewStyle() {
		// The BMI title is not set here, so it keeps the layout's text.
		weightTitleTV.setText(Common.mActivity.getString(R.string.WT_KG));
		waterTitleTV.setText(Common.mActivity.getString(R.string.WT_WATER) + " ( % )");
		fatTitleTV.setText(Common.mActivity.getString(R.string.WT_FAT) + " ( % )");
		boneTitleTV.setText(Common.mActivity.getString(R.string.WT_BONE) + " ( % )");

		weightValueTV.setTypeface(Common.fontl);
		waterValueTV.setTypeface(Common.fontr);
		bmiValueTV.setTypeface(Common.fontr);
		fatValueTV.setTypeface(Common.fontr);
		boneValueTV.setTypeface(Common.fontr);

		weightTitleTV.setTypeface(Common.fontr);
		waterTitleTV.setTypeface(Common.fontl);
		bmiTitleTV.setTypeface(Common.fontl);
		fatTitleTV.setTypeface(Common.fontl);
		boneTitleTV.setTypeface(Common.fontl);

		weightValueTV.setTextSize(110f);
		waterValueTV.setTextSize(40f);
		bmiValueTV.setTextSize(40f);
		fatValueTV.setTextSize(40f);
		boneValueTV.setTextSize(40f);
		weightTitleTV.setTextSize(25f);
		waterTitleTV.setTextSize(17f);
		bmiTitleTV.setTextSize(17f);
		fatTitleTV.setTextSize(17f);
		boneTitleTV.setTextSize(17f);

		weightValueTV.setTextColor(Color.parseColor("#9B3E75"));
		waterValueTV.setTextColor(Color.parseColor("#520F3D"));
		bmiValueTV.setTextColor(Color.parseColor("#9B3E75"));
		fatValueTV.setTextColor(Color.parseColor("#520F3D"));
		boneValueTV.setTextColor(Color.parseColor("#9B3E75"));
		weightTitleTV.setTextColor(Color.parseColor("#9B3E75"));
		waterTitleTV.setTextColor(Color.parseColor("#520F3D"));
		bmiTitleTV.setTextColor(Color.parseColor("#9B3E75"));
		fatTitleTV.setTextColor(Color.parseColor("#520F3D"));
		boneTitleTV.setTextColor(Color.parseColor("#9B3E75"));

		((LinearLayout) weightTitleTV.getParent()).setBackgroundColor(Color.parseColor("#F0EEF0"));
		((LinearLayout) waterTitleTV.getParent()).setBackgroundColor(Color.parseColor("#DBC9DA"));
		((LinearLayout) bmiTitleTV.getParent()).setBackgroundColor(Color.parseColor("#F0EEF0"));
		((LinearLayout) fatTitleTV.getParent()).setBackgroundColor(Color.parseColor("#DBC9DA"));
		((LinearLayout) boneTitleTV.getParent()).setBackgroundColor(Color.parseColor("#F0EEF0"));
	}
	
	public static void setBMI(float value) {
		// The cast truncates toward zero: a BMI of 14.9 shows as 14.
		bmiValueTV.setText(String.valueOf((int)value));
	}
	
	public static void setWeight(float value) {
		weightValueTV.setText(String.valueOf((int)value));
	}
	
	public static void setWater(float value) {
		waterValueTV.setText(String.valueOf((int)value));
	}
	
	public static void setFat(float value) {
		fatValueTV.setText(String.valueOf((int)value));
	}

	public static void setBone(float value) {
		boneValueTV.setText(String.valueOf((int)value));
	}
	
	/**
	 * Needs getAllViews to have run, since every setter writes to a static view.
	 */
	public static void setAllResult(Weight data) {
		setBMI(data.bmi);
		setWeight(data.weight);
		setWater(data.water);
		setFat(data.fat);
		setBone(data.bone);
	}
}
