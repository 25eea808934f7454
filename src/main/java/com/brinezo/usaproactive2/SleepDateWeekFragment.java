/*
 * Fills a wheel picker with the weekly sleep dates, newest first, and redraws both sleep graphs
 * and the list for the week the user picks. The picker is stored statically so setContent can
 * refresh it later. setContent is skipped while the picker is still null. A pick becomes an index
 * into the oldest-first week list and is stored in SleepGraphFragment.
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

public class SleepDateWeekFragment extends Fragment {
	/**
	 * Set by onCreateView; setContent returns at once while this is null.
	 */
	public static NumberPicker numberPicker;

	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {

		final View view = layoutInflater.inflate(R.layout.sleep_date_week,
				viewGroup, false);

		Log.d("-----Act2Fit-----", "Sleep Date Week");
		numberPicker = (NumberPicker) view
				.findViewById(R.id.numberPickerSleepWeek);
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
		// With no weeks, the picker shows one "no data" label over the range 0 to 0.
		if (Common.sleepDateStringByWeek.size() == 0) {
			String refDate = Common.mActivity.getString(R.string._NO_DATA_);
			refDates = new String[] { refDate };
			numberPicker.setValue(0);
			numberPicker.setMinValue(0);
			numberPicker.setMaxValue(0);
			numberPicker.setDisplayedValues(refDates);

		} else {
			refDates = Common.sleepDateStringByWeek
					.toArray(new String[Common.sleepDateStringByWeek.size()]);
			// Reversing this array-backed list reorders refDates in place, so the newest week sits
			// at position 0.
			List<String> refDateL = Arrays.asList(refDates);

			// newest date first
			Collections.reverse(refDateL);

			numberPicker.setValue(0);

			// The range is reset to 0 before new labels are set, because NumberPicker rejects a
			// labels array shorter than its current range.
			numberPicker.setMaxValue(0);
			numberPicker.setDisplayedValues(refDates);
			numberPicker.setMaxValue(Common.sleepDateStringByWeek.size()-1);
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

						// This converts the position back to an oldest-first index; with 4 weeks,
						// position 1 gives index 2.
						SleepGraphFragment.curSleepIndex = (sArray.length
								- 1 - newVal);

						SleepGraphFragment.curGraphType = SleepGraphFragment.WEEK;
						SleepGraphFragment.drawBars(SleepBarGraphFragment.mView, SleepGraphFragment.curGraphType, SleepGraphFragment.BAR_GRAPH);
						SleepGraphFragment.drawBars(SleepLineGraphFragment.mView, SleepGraphFragment.curGraphType, SleepGraphFragment.LINE_GRAPH);

						SleepListFragment.addSleepRow();
					}
				});


	}
}
