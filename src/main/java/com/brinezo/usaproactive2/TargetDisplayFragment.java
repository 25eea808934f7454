/*
 * Shows the activity goal as a number together with a type label and a unit label. update reads
 * goal, goalUnit and distUnit from Common.mSetting; a goal of -1 shows a placeholder, and the
 * other code combinations choose the type and unit strings. After filling the labels, it fits the
 * number and unit to the screen width and gives the type label the unit's final size. The views
 * are static, so setFontColor and update act on the most recently created fragment and need
 * onCreateView to have run.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TargetDisplayFragment extends Fragment {

    static View rootView;

    static TextView targetTV;
    static TextView typeTV;
    static TextView unitTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.target_display, container, false);
        targetTV = (TextView) rootView.findViewById(R.id.targetTextView);
        typeTV = (TextView) rootView.findViewById(R.id.goalTypeTextView);
        unitTV = (TextView) rootView.findViewById(R.id.goalUnitTextView);
        targetTV.setTypeface(Common.fontl);
        typeTV.setTypeface(Common.fontl);
        unitTV.setTypeface(Common.fontl);

        update();
        Log.d("-----Act2Fit-----", "Target_Display");
        return rootView;
    }

    public static void setFontColor(int color) {
        targetTV.setTextColor(color);
        typeTV.setTextColor(color);
        unitTV.setTextColor(color);
    }

    public static void update() {
        // With no goal set, the placeholder is shown and the method returns early, so the width
        // fitting and size copying at the end are skipped.
        if(Common.mSetting.goal == -1) {
            targetTV.setText(R.string.TD_TARGET);
            typeTV.setText("");
            unitTV.setText("");
            return;
        }
        else {
            Log.d("????Act2Fit????", "goalUnit: " + Common.mSetting.goalUnit);
            Log.d("????Act2Fit????", "distantUnit: " + Common.mSetting.distUnit);
            // goalUnit: 64 = distance, 0 = steps, -128 = calories; distUnit: 0 = mile, -128 = km
            if (Common.mSetting.goalUnit == 64) {
                // A distance goal takes its unit from distUnit: 0 gives mile and -128 gives km.
                // Any other distUnit leaves all three views with their previous text.
                if (Common.mSetting.distUnit == 0) {
                    targetTV.setText(String.valueOf(Common.mSetting.goal));
                    typeTV.setText(R.string.TD_DISTANCE);
                    // The unit text is built by joining the TD_UNIT_ prefix string with the unit
                    // name.
                    unitTV.setText(Common.mActivity.getString(R.string.TD_UNIT_)+Common.mActivity.getString(R.string.TD_MILE));
                } else if (Common.mSetting.distUnit == -128) {
                    targetTV.setText(String.valueOf(Common.mSetting.goal));
                    typeTV.setText(R.string.TD_DISTANCE);
                    unitTV.setText(Common.mActivity.getString(R.string.TD_UNIT_)+Common.mActivity.getString(R.string.TD_KM));
                }
            }
            else if (Common.mSetting.goalUnit == 0) {
                // A steps goal also gets a mile or km unit label, chosen by distUnit in the same
                // way as a distance goal.
                if (Common.mSetting.distUnit == 0) {
                    targetTV.setText(String.valueOf(Common.mSetting.goal));
                    typeTV.setText(R.string.TD_STEPS);
                    unitTV.setText(Common.mActivity.getString(R.string.TD_UNIT_)+Common.mActivity.getString(R.string.TD_MILE));
                } else if (Common.mSetting.distUnit == -128) {
                    targetTV.setText(String.valueOf(Common.mSetting.goal));
                    typeTV.setText(R.string.TD_STEPS);
                    unitTV.setText(Common.mActivity.getString(R.string.TD_UNIT_)+Common.mActivity.getString(R.string.TD_KM));
                }
            } else if(Common.mSetting.goalUnit == -128) {
                // A calorie goal ignores distUnit and always shows kcal.
                targetTV.setText(String.valueOf(Common.mSetting.goal));
                typeTV.setText(R.string.TD_CALORIES);
                unitTV.setText(Common.mActivity.getString(R.string.TD_UNIT_)+Common.mActivity.getString(R.string.TD_KCAL));
            }
        }
        // The number is limited to screenWidthDp × screenDensity × 0.8 / 2 and the unit to × 0.6 /
        // 2; for example, 360 dp at density 3 gives 432 and 324 pixels.
        Common.correctWidth(targetTV, (int) ((Common.screenWidthDp * Common.screenDensity * 0.8) / 2));
        Common.correctWidth(unitTV, (int) ((Common.screenWidthDp * Common.screenDensity * 0.6) / 2));
        // This runs after the unit has been fitted, and the size is copied in pixels so the type
        // and unit labels match exactly.
        typeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, TargetDisplayFragment.unitTV.getTextSize());
    }
}
