/*
 * Fills a wheel picker with the monthly sleep dates, newest first, and redraws both sleep graphs
 * and the list for the month the user picks. The picker is kept in a static field so setContent
 * can refresh it later. setContent does nothing until onCreateView has set the field. A pick is
 * mapped back to an index in the oldest-first list and stored in SleepGraphFragment.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SleepDateMonthFragment extends Fragment {
	/**
	 * Stays null until onCreateView runs, and setContent tests for that.
	 */
	public static NumberPicker numberPicker;

	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {

		final View view = layoutInflater.inflate(R.layout.sleep_date_month,
				viewGroup, false);

		Log.d("-----Act2Fit-----", "Sleep Date Month");
		numberPicker = (NumberPicker) view
				.findViewById(R.id.numberPickerSleepMonth);
		setContent();
		view.setBackgroundResource(R.drawable.usapro_background2);
		Common.changeNumberPickerDividerColor(numberPicker, 0);

		Common.setNumberPickerTextColor(numberPicker, Color.parseColor("#520F3D"));
		return view;
	}

	// update to current data
	public static void setContent() {
		if (null == numberPicker)
			return;

		String[] refDates = null;
		// With no months, the picker shows one "no data" entry over the range 0 to 0.
		if (Common.sleepDateStringByMonth.size() == 0) {
			String refDate = Common.mActivity.getString(R.string._NO_DATA_);
			refDates = new String[] { refDate };
			numberPicker.setValue(0);
			numberPicker.setMinValue(0);
			numberPicker.setMaxValue(0);
			numberPicker.setDisplayedValues(refDates);

		} else {
			refDates = Common.sleepDateStringByMonth
					.toArray(new String[Common.sleepDateStringByMonth.size()]);
			// The list is a view over refDates, so the reverse below reorders the array the picker
			// will display.
			List<String> refDateL = Arrays.asList(refDates);

			// newest date first
			Collections.reverse(refDateL);

			numberPicker.setValue(0);

			// Shrinking the range to 0 before swapping the labels keeps NumberPicker from
			// rejecting an array shorter than the old range.
			numberPicker.setMaxValue(0);
			numberPicker.setDisplayedValues(refDates);
			numberPicker.setMaxValue(Common.sleepDateStringByMonth.size()-1);
		}
		numberPicker.setMinValue(0);
		numberPicker.setValue(0);
		Common.overrideFonts(numberPicker);

		// no wrap-around, and no editing of the picker text
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final String[] sArray = refDates;

		numberPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {
						Log.d("----Act2Fit----", "NumPick: " + newVal);

						// This maps the newest-first position back to the oldest-first index; with
						// 3 months, position 0 gives index 2.
						SleepGraphFragment.curSleepIndex = (sArray.length
								- 1 - newVal);

						SleepGraphFragment.curGraphType = SleepGraphFragment.MONTH;
						SleepGraphFragment.drawBars(SleepBarGraphFragment.mView, SleepGraphFragment.curGraphType, SleepGraphFragment.BAR_GRAPH);
						SleepGraphFragment.drawBars(SleepLineGraphFragment.mView, SleepGraphFragment.curGraphType, SleepGraphFragment.LINE_GRAPH);


						SleepListFragment.addSleepRow();
					}
				});


	}
}
