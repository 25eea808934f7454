/*
 * Fills a wheel picker with the daily sleep dates, newest first, and redraws the sleep screen for
 * whichever day the user picks. The picker lives in a static field so that setContent can be
 * called again to refresh it after the date list changes. setContent returns early until
 * onCreateView has stored the picker. A pick is turned back into an index in the original
 * oldest-first list and stored in SleepGraphFragment. Both graphs and the sleep list are then
 * redrawn for that day.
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

public class SleepDateDayFragment extends Fragment {
	/**
	 * Holds the picker from the most recent onCreateView and stays null before that, which is what
	 * setContent checks.
	 */
	public static NumberPicker numberPicker;

	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {

		final View view = layoutInflater.inflate(R.layout.sleep_date_day,
				viewGroup, false);

		Log.d("-----Act2Fit-----", "Sleep Date Day");


		numberPicker = (NumberPicker) view.findViewById(R.id.numberPickerSleepDay);


		Log.d("????Act2Fit????", "SleepDateStringCount: "+Common.sleepDateStringByDay.size());
		// This runs only after numberPicker is assigned, since setContent does nothing while the
		// field is null.
		setContent();

		view.setBackgroundResource(R.drawable.usapro_background2);

		Common.changeNumberPickerDividerColor(numberPicker, 0);

		Common.setNumberPickerTextColor(numberPicker, Color.parseColor("#520F3D"));
		return view;
	}

	// update to current data
	public static void setContent() {
		Common.printToast("setContent");
		if (null == numberPicker)
			return;

		String[] refDates = null;
		// With no dates, the picker shows a single "no data" label over the range 0 to 0.
		if (Common.sleepDateStringByDay.size() == 0) {
			String refDate = Common.mActivity.getString(R.string._NO_DATA_);
			refDates = new String[] { refDate };
			numberPicker.setValue(0);
			numberPicker.setMinValue(0);
			numberPicker.setMaxValue(0);
			numberPicker.setDisplayedValues(refDates);

		} else {
			refDates = Common.sleepDateStringByDay
					.toArray(new String[Common.sleepDateStringByDay.size()]);
			// Arrays.asList is backed by refDates, so reversing the list reverses the array
			// itself, and the picker shows the newest date at position 0.
			List<String> refDateL = Arrays.asList(refDates);

			// newest date first
			Collections.reverse(refDateL);

			numberPicker.setValue(0);

			// The range drops to 0 first because NumberPicker rejects a displayed-values array
			// that is shorter than its current range, which can happen when the new list is
			// shorter than the old one.
			numberPicker.setMaxValue(0);
			numberPicker.setDisplayedValues(refDates);
			numberPicker.setMaxValue(refDates.length - 1);
		}
		numberPicker.setMinValue(0);
		numberPicker.setValue(0);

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

						// This undoes the reversal: with 5 dates, position 0 (the newest) gives
						// index 4, and position 4 gives 0.
						SleepGraphFragment.curSleepIndex = (sArray.length
								- 1 - newVal);


						SleepGraphFragment.curGraphType = SleepGraphFragment.DAY;
						SleepGraphFragment.drawBars(SleepLineGraphFragment.mView, SleepGraphFragment.curGraphType, SleepGraphFragment.LINE_GRAPH);
						SleepGraphFragment.drawBars(SleepBarGraphFragment.mView, SleepGraphFragment.curGraphType, SleepGraphFragment.BAR_GRAPH);

						SleepListFragment.addSleepRow();
					}
				});


	}
}
