/*
 * Shows the month labels in a number picker, newest first, and when the user scrolls, turns the
 * picked row back into an index into Common.historyDateStringByMonth. That index goes to
 * HistoryGraphFragment.curHistoryIndex, and then the graph and history list are redrawn for the
 * current month graph type. The picker is kept in a static field so that the static setContent can
 * refill it after the label list changes. setContent does nothing until onCreateView has found the
 * picker.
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

public class HistoryDateMonthFragment extends Fragment {


    /**
     * Static so the static setContent can reach it; null until the first onCreateView, and
     * replaced each time the view is inflated again.
     */
    static NumberPicker numberPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.history_date_month, container, false);
        Log.d("-----Act2Fit-----", "History Date Month");

        numberPicker = (NumberPicker) mView.findViewById(R.id.numberPickerHistoryMonth);
        setContent();

        mView.setBackgroundResource(R.drawable.usapro_background2);


        Common.changeNumberPickerDividerColor(numberPicker, 0);
        Common.setNumberPickerTextColor(numberPicker, Color.parseColor("#520F3D"));

        return mView;
    }

    public static void setContent(){
        if(numberPicker == null)
            return;

        String[] sArray;
        // With no history the picker shows one placeholder row, and its range is 0..0, so it
        // cannot move off that row.
        if(Common.historyDateStringByMonth.size() == 0) {
            sArray = new String[1];
            sArray[0] = Common.mActivity.getString(R.string._NO_DATA_);
            numberPicker.setValue(0);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(0);
            numberPicker.setDisplayedValues(sArray);
        }
        else {
            sArray = Common.historyDateStringByMonth.toArray(new String[Common.historyDateStringByMonth.size()]);
            // Arrays.asList is backed by sArray, so this reverses sArray in place; for a list
            // [Jan, Feb, Mar] the rows read Mar, Feb, Jan.
            Collections.reverse(Arrays.asList(sArray));

            // The max is dropped to 0 before setDisplayedValues because NumberPicker throws if the
            // array is shorter than the current range; the max is raised only after the new array
            // is set.
            numberPicker.setValue(0);
            numberPicker.setMaxValue(0);
            numberPicker.setDisplayedValues(sArray);
            numberPicker.setMaxValue(Common.historyDateStringByMonth.size()-1);
        }

        // Row 0, the newest entry, is selected, and wrapping is off, so scrolling stops at the
        // oldest entry.
        numberPicker.setMinValue(0);
        numberPicker.setValue(0);
        numberPicker.setWrapSelectorWheel(false);
        Common.overrideFonts(numberPicker);

        // Keeps focus out of the picker's inner text field, so the labels cannot be edited by
        // typing.
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Each setContent call installs a new listener holding the array current at that time.
        final String[] finalSArray = sArray;
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d("----Act2Fit----", "NumPick: " + newVal);
                // the list is shown newest first, so the index is counted from the end
                HistoryGraphFragment.curHistoryIndex = finalSArray.length - 1 - newVal;

                // Worked index: with 3 labels, row 0 gives curHistoryIndex 2 and row 2 gives 0.
                // Only month types redraw; under a week type the index still changes but nothing
                // is redrawn.
                switch(HistoryGraphFragment.curGraphType) {
                    // Steps and distance draw into the step graph's view, calories and fat into
                    // the calorie graph's view.
                    case HistoryGraphFragment.STEP_MONTH:
                        HistoryGraphFragment.drawBars(HistoryGraphStepFragment.mView, HistoryGraphFragment.curGraphType);
                        HistoryListFragment.addHistoryRow();
                        break;
                    case HistoryGraphFragment.DIST_MONTH:
                        HistoryGraphFragment.drawBars(HistoryGraphStepFragment.mView, HistoryGraphFragment.curGraphType);
                        HistoryListFragment.addHistoryRow();
                        break;
                    case HistoryGraphFragment.CALORIES_MONTH:
                        HistoryGraphFragment.drawBars(HistoryGraphCalFragment.mView, HistoryGraphFragment.curGraphType);
                        HistoryListFragment.addHistoryRow();
                        break;
                    case HistoryGraphFragment.FAT_MONTH:
                        HistoryGraphFragment.drawBars(HistoryGraphCalFragment.mView, HistoryGraphFragment.curGraphType);
                        HistoryListFragment.addHistoryRow();
                        break;
                    case HistoryGraphFragment.EXTIME_MONTH:
                        HistoryGraphFragment.drawBars(HistoryGraphExtimeFragment.mView, HistoryGraphFragment.curGraphType);
                        HistoryListFragment.addHistoryRow();
                        break;
                }
            }

        });

    }

}
