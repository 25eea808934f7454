/*
 * Lets the user edit a target number and pick one of five goal types (distance in km or miles,
 * steps with km or miles, calories), all stored in Common.mSetting. onCreateView inflates the
 * layout and keeps its widgets in static fields. It then calls update(), which copies goal,
 * goalUnit and distUnit from Common.mSetting into the text field and into the radio images and
 * tags. Clicking a unit choice writes its pair of unit codes straight into Common.mSetting and
 * calls update() again. Done, by button or keyboard action, runs updateSetting() to read the field
 * and tags back, then refreshes TargetDisplayFragment, saves and closes the edit view.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TargetEditFragment extends Fragment {

	/**
	 * Passed to SettingFragment.moveOutEditView when this editor closes.
	 */
	public final static int fragIndex = 1;

    /**
     * Static so the static update() and updateSetting() can reach the widgets; each onCreateView
     * call replaces them with the views of the newly inflated layout.
     */
    static View rootView;
    static LinearLayout doneBT;
    static EditText targetET;
    static ImageButton distanceKmIB, distanceMileIB, stepsKmIB, stepsMileIB, caloriesIB;
    static TextView distanceKmTV, distanceMileTV, stepsKmTV, stepsMileTV, caloriesTV;

    public TargetEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the view is not added to container here; the fragment manager
        // adds the returned view itself.
        rootView = inflater.inflate(R.layout.target_edit, container, false);

        doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
        targetET = (EditText) rootView.findViewById(R.id.targetEditText);
        distanceKmIB = (ImageButton) rootView.findViewById(R.id.distanceKmImageButton);
        distanceMileIB = (ImageButton) rootView.findViewById(R.id.distanceMileImageButton);
        stepsKmIB = (ImageButton) rootView.findViewById(R.id.stepKmImageButton);
        stepsMileIB = (ImageButton) rootView.findViewById(R.id.stepMileImageButton);
        caloriesIB = (ImageButton) rootView.findViewById(R.id.calImageButton);
        distanceKmTV = (TextView) rootView.findViewById(R.id.distanceKmTextView);
        distanceMileTV = (TextView) rootView.findViewById(R.id.distanceMileTextView);
        stepsKmTV = (TextView) rootView.findViewById(R.id.stepsKmTextView);
        stepsMileTV = (TextView) rootView.findViewById(R.id.stepsMileTextView);
        caloriesTV = (TextView) rootView.findViewById(R.id.calTextView);

        // setFilters replaces any filters set from the layout with this single InputFilterMinMax
        // built from the strings "1" and "100000".
        targetET.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "100000")});

        distanceKmTV.setTextSize(25);
        distanceMileTV.setTextSize(25);
        stepsKmTV.setTextSize(25);
        stepsMileTV.setTextSize(25);
        caloriesTV.setTextSize(25);

        // Every label gets the same width: screenWidth × screenDensity × 0.5 × 0.80, truncated to
        // int; for example 360 × 3.0 × 0.5 × 0.80 = 432.
        Common.correctWidth(distanceKmTV, (int) (Common.screenWidth * Common.screenDensity * 0.5 * 0.80));
        Common.correctWidth(distanceMileTV, (int) (Common.screenWidth * Common.screenDensity * 0.5 * 0.80));
        Common.correctWidth(stepsKmTV, (int) (Common.screenWidth * Common.screenDensity * 0.5 * 0.80));
        Common.correctWidth(stepsMileTV, (int) (Common.screenWidth * Common.screenDensity * 0.5 * 0.80));
        Common.correctWidth(caloriesTV, (int) (Common.screenWidth * Common.screenDensity * 0.5 * 0.80));

        // Runs before any listener is set, so the tags that updateSetting compares are in place by
        // the time the user can press done.
        update();

        Log.d("-----Act2Fit-----", "Target_Edit");

        targetET.setTypeface(Common.fontl);
        distanceKmTV.setTypeface(Common.fontl);
        distanceMileTV.setTypeface(Common.fontl);
        stepsKmTV.setTypeface(Common.fontl);
        stepsMileTV.setTypeface(Common.fontl);
        caloriesTV.setTypeface(Common.fontl);


        targetET.setTextSize(40);
        // With select-all on focus, the first digit typed replaces the whole shown number rather
        // than being appended to it.
        targetET.setSelectAllOnFocus(true);
        targetET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's done action commits; returning false for other actions
                // leaves them to the TextView's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Same sequence as the done button: settings go into Common.mSetting first, so
                    // the display refresh and the save that follow work from the new values, and
                    // the editor closes last.
                    updateSetting();
                    TargetDisplayFragment.update();
                    Common.saveSetting();
                    SettingFragment.moveOutEditView(fragIndex);
                    return true;
                }
                return false;
            }
        });

        targetET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the soft keyboard when the field gains focus and hides it when focus
                // leaves; the unit choices rely on this by calling clearFocus, which closes the
                // keyboard.
                InputMethodManager inputMgr = (InputMethodManager) Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    inputMgr.showSoftInput(targetET, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    inputMgr.hideSoftInputFromWindow(targetET.getWindowToken(), 0);
                }
            }
        });

        distanceKmIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goalUnit 0x40 with distUnit -0x80 is the pair that update() draws as the
                // distance-km radio selected; each image button and its label share the same
                // handler body.
                Common.mSetting.goalUnit = 0x40;
                Common.mSetting.distUnit = -0x80;
                // update() below rewrites the field from Common.mSetting.goal, so digits typed but
                // not yet committed with done are replaced by the stored goal.
                targetET.clearFocus();
                update();
            }
        });

        distanceKmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x40;
                Common.mSetting.distUnit = -0x80;
                targetET.clearFocus();
                update();
            }
        });

        // 0x40 with 0x00 is drawn as distance in miles.
        distanceMileIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x40;
                Common.mSetting.distUnit = 0x00;
                targetET.clearFocus();
                update();
            }
        });

        distanceMileTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x40;
                Common.mSetting.distUnit = 0x00;
                targetET.clearFocus();
                update();
            }
        });

        // goalUnit 0x00 picks the step goal; distUnit still records km (-0x80) or miles (0x00).
        stepsKmIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x00;
                Common.mSetting.distUnit = -0x80;
                targetET.clearFocus();
                update();
            }
        });

        stepsKmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x00;
                Common.mSetting.distUnit = -0x80;
                targetET.clearFocus();
                update();
            }
        });

        stepsMileIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x00;
                Common.mSetting.distUnit = 0x00;
                targetET.clearFocus();
                update();
            }
        });

        stepsMileTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = 0x00;
                Common.mSetting.distUnit = 0x00;
                targetET.clearFocus();
                update();
            }
        });

        caloriesIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing calories keeps the current distance unit, except that -0x01 is replaced
                // by -0x80, so after this handler distUnit is never -0x01.
                Common.mSetting.goalUnit = -0x80;
                if(Common.mSetting.distUnit == -0x01) {
                    Common.mSetting.distUnit = -0x80;
                }
                targetET.clearFocus();
                update();
            }
        });

        caloriesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.mSetting.goalUnit = -0x80;
                if(Common.mSetting.distUnit == -0x01) {
                    Common.mSetting.distUnit = -0x80;
                }
                targetET.clearFocus();
                update();
            }
        });


        // Commits by the same sequence as the keyboard done action.
        doneBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSetting();
                TargetDisplayFragment.update();
                Common.saveSetting();
                SettingFragment.moveOutEditView(fragIndex);
            }
        });

        // The button's first child must be a TextView for this cast to succeed.
        doneBT.setBackgroundColor(SettingFragment.doneButtonColor);
        ((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);

        Common.setESCKeyHld(targetET);

        return rootView;
    }

    /**
     * Reads the edit field and the radio tags back into Common.mSetting. It must run after
     * update() has tagged the buttons, since getTag() returns only what update() stored; the tags
     * hold boxed drawable ids, and equals compares them by value with the autoboxed
     * R.drawable.radio_selected.
     */
    static void updateSetting() {

        // An empty field stores -1, which update() later shows as 10000; otherwise the text is
        // parsed, and Integer.valueOf throws NumberFormatException on text that isn't a plain
        // integer.
        if (targetET.getText().toString().equals(""))
            Common.mSetting.goal = -1;
        else
            Common.mSetting.goal = Integer.valueOf(targetET.getText().toString());

        // Each branch of update() tags exactly one button as selected, so one of these tests
        // matches, and it writes the same pair the click handlers use. Example: if update() ran
        // with goalUnit 0x40 and distUnit -0x01, distance-km is tagged, so pressing done stores
        // distUnit -0x80.
        if(distanceKmIB.getTag().equals(R.drawable.radio_selected)) {  // Distance-km
            Common.mSetting.goalUnit = 0x40;
            Common.mSetting.distUnit = -0x80;
        }
        if (distanceMileIB.getTag().equals(R.drawable.radio_selected)) {  // Distance-Mile
            Common.mSetting.goalUnit = 0x40;
            Common.mSetting.distUnit = 0x00;
        }
        if (stepsKmIB.getTag().equals(R.drawable.radio_selected)) {  // Steps-km
            Common.mSetting.goalUnit = 0x00;
            Common.mSetting.distUnit = -0x80;
        }
        if (stepsMileIB.getTag().equals(R.drawable.radio_selected)) {  // Steps-mile
            Common.mSetting.goalUnit = 0x00;
            Common.mSetting.distUnit = 0x00;
        }
        // For calories, distUnit keeps its earlier value unless it is -0x01.
        if (caloriesIB.getTag().equals(R.drawable.radio_selected)) {  // cal
            Common.mSetting.goalUnit = -0x80;
            if(Common.mSetting.distUnit == -0x01) {
                Common.mSetting.distUnit = -0x80;
            }
        }
    }

    /**
     * Pushes Common.mSetting into the widgets: the goal into the field, row heights by
     * Common.mPhoneSetting.tech, and the radio images plus matching tags by goalUnit and distUnit.
     * It writes nothing back to Common.mSetting; that is left to updateSetting().
     */
    public static void update() {

        // Rows get height 0 with a weight, so the parent LinearLayout shares its height out by
        // these weights; weight 0 with height 0 collapses a row.
        LinearLayout.LayoutParams hiddenRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.00f);
        LinearLayout.LayoutParams fiveRowsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.12f);
        LinearLayout.LayoutParams threeRowsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.20f);

        // A stored goal of -1 shows 10000, so pressing done without editing saves 10000: goal -1 →
        // text "10000" → updateSetting parses 10000.
        if (Common.mSetting.goal != -1)
            targetET.setText(String.valueOf(Common.mSetting.goal));
        else
            targetET.setText(String.valueOf(10000));


        // tech 1 collapses both distance rows and gives the three others weight 0.20 each; tech 2
        // shows all five at 0.12; any other value leaves the row params as they were.
        if(Common.mPhoneSetting.tech == 1) {
            ((LinearLayout) distanceKmIB.getParent()).setLayoutParams(hiddenRowParams);
            ((LinearLayout) distanceMileIB.getParent()).setLayoutParams(hiddenRowParams);
            ((LinearLayout) stepsKmIB.getParent()).setLayoutParams(threeRowsParams);
            ((LinearLayout) stepsMileIB.getParent()).setLayoutParams(threeRowsParams);
            ((LinearLayout) caloriesIB.getParent()).setLayoutParams(threeRowsParams);
        } else if(Common.mPhoneSetting.tech == 2) {
            ((LinearLayout) distanceKmIB.getParent()).setLayoutParams(fiveRowsParams);
            ((LinearLayout) distanceMileIB.getParent()).setLayoutParams(fiveRowsParams);
            ((LinearLayout) stepsKmIB.getParent()).setLayoutParams(fiveRowsParams);
            ((LinearLayout) stepsMileIB.getParent()).setLayoutParams(fiveRowsParams);
            ((LinearLayout) caloriesIB.getParent()).setLayoutParams(fiveRowsParams);
        }
        // Image and tag are set together for every button, since updateSetting reads the tags, not
        // the images. Any other goalUnit, or a distUnit outside -0x80, 0x00 and -0x01 under the
        // distance or step goal, leaves images and tags unchanged.
        if(Common.mSetting.goalUnit == 0x40) {  // distance
            if (Common.mSetting.distUnit == -0x80) {  // Kilometer
                distanceKmIB.setImageResource(R.drawable.radio_selected);
                distanceMileIB.setImageResource(R.drawable.radio_unselected);
                stepsKmIB.setImageResource(R.drawable.radio_unselected);
                stepsMileIB.setImageResource(R.drawable.radio_unselected);
                caloriesIB.setImageResource(R.drawable.radio_unselected);
                distanceKmIB.setTag(R.drawable.radio_selected);
                distanceMileIB.setTag(R.drawable.radio_unselected);
                stepsKmIB.setTag(R.drawable.radio_unselected);
                stepsMileIB.setTag(R.drawable.radio_unselected);
                caloriesIB.setTag(R.drawable.radio_unselected);

            } else if (Common.mSetting.distUnit == 0x00) {  // Mile
                distanceKmIB.setImageResource(R.drawable.radio_unselected);
                distanceMileIB.setImageResource(R.drawable.radio_selected);
                stepsKmIB.setImageResource(R.drawable.radio_unselected);
                stepsMileIB.setImageResource(R.drawable.radio_unselected);
                caloriesIB.setImageResource(R.drawable.radio_unselected);
                distanceKmIB.setTag(R.drawable.radio_unselected);
                distanceMileIB.setTag(R.drawable.radio_selected);
                stepsKmIB.setTag(R.drawable.radio_unselected);
                stepsMileIB.setTag(R.drawable.radio_unselected);
                caloriesIB.setTag(R.drawable.radio_unselected);

            } else if (Common.mSetting.distUnit == -0x01) {
                // distUnit -0x01 with a distance goal is drawn as distance-km, the same as -0x80;
                // the stored value stays -0x01 until updateSetting runs.
                distanceKmIB.setImageResource(R.drawable.radio_selected);
                distanceMileIB.setImageResource(R.drawable.radio_unselected);
                stepsKmIB.setImageResource(R.drawable.radio_unselected);
                stepsMileIB.setImageResource(R.drawable.radio_unselected);
                caloriesIB.setImageResource(R.drawable.radio_unselected);
                distanceKmIB.setTag(R.drawable.radio_selected);
                distanceMileIB.setTag(R.drawable.radio_unselected);
                stepsKmIB.setTag(R.drawable.radio_unselected);
                stepsMileIB.setTag(R.drawable.radio_unselected);
                caloriesIB.setTag(R.drawable.radio_unselected);
            }
        } else if(Common.mSetting.goalUnit == 0x00) {  // step
            if(Common.mSetting.distUnit == -0x80) {  // kilometer
                distanceKmIB.setImageResource(R.drawable.radio_unselected);
                distanceMileIB.setImageResource(R.drawable.radio_unselected);
                stepsKmIB.setImageResource(R.drawable.radio_selected);
                stepsMileIB.setImageResource(R.drawable.radio_unselected);
                caloriesIB.setImageResource(R.drawable.radio_unselected);
                distanceKmIB.setTag(R.drawable.radio_unselected);
                distanceMileIB.setTag(R.drawable.radio_unselected);
                stepsKmIB.setTag(R.drawable.radio_selected);
                stepsMileIB.setTag(R.drawable.radio_unselected);
                caloriesIB.setTag(R.drawable.radio_unselected);

            } else if(Common.mSetting.distUnit == 0x00){  // Mile
                distanceKmIB.setImageResource(R.drawable.radio_unselected);
                distanceMileIB.setImageResource(R.drawable.radio_unselected);
                stepsKmIB.setImageResource(R.drawable.radio_unselected);
                stepsMileIB.setImageResource(R.drawable.radio_selected);
                caloriesIB.setImageResource(R.drawable.radio_unselected);
                distanceKmIB.setTag(R.drawable.radio_unselected);
                distanceMileIB.setTag(R.drawable.radio_unselected);
                stepsKmIB.setTag(R.drawable.radio_unselected);
                stepsMileIB.setTag(R.drawable.radio_selected);
                caloriesIB.setTag(R.drawable.radio_unselected);

            } else if(Common.mSetting.distUnit == -0x01) {  // not available
                // Falls back to steps-km, as for distUnit -0x80.
                distanceKmIB.setImageResource(R.drawable.radio_unselected);
                distanceMileIB.setImageResource(R.drawable.radio_unselected);
                stepsKmIB.setImageResource(R.drawable.radio_selected);
                stepsMileIB.setImageResource(R.drawable.radio_unselected);
                caloriesIB.setImageResource(R.drawable.radio_unselected);
                distanceKmIB.setTag(R.drawable.radio_unselected);
                distanceMileIB.setTag(R.drawable.radio_unselected);
                stepsKmIB.setTag(R.drawable.radio_selected);
                stepsMileIB.setTag(R.drawable.radio_unselected);
                caloriesIB.setTag(R.drawable.radio_unselected);
            }
        } else if(Common.mSetting.goalUnit == -0x80) {  // cal
            // The calorie goal is drawn the same whatever distUnit holds.
            distanceKmIB.setImageResource(R.drawable.radio_unselected);
            distanceMileIB.setImageResource(R.drawable.radio_unselected);
            stepsKmIB.setImageResource(R.drawable.radio_unselected);
            stepsMileIB.setImageResource(R.drawable.radio_unselected);
            caloriesIB.setImageResource(R.drawable.radio_selected);
            distanceKmIB.setTag(R.drawable.radio_unselected);
            distanceMileIB.setTag(R.drawable.radio_unselected);
            stepsKmIB.setTag(R.drawable.radio_unselected);
            stepsMileIB.setTag(R.drawable.radio_unselected);
            caloriesIB.setTag(R.drawable.radio_selected);

        } else if(Common.mSetting.goalUnit == -0x01) {  // not available
            // goalUnit -0x01 is drawn as steps-km; after done, updateSetting stores goalUnit 0x00
            // and distUnit -0x80.
            distanceKmIB.setImageResource(R.drawable.radio_unselected);
            distanceMileIB.setImageResource(R.drawable.radio_unselected);
            stepsKmIB.setImageResource(R.drawable.radio_selected);
            stepsMileIB.setImageResource(R.drawable.radio_unselected);
            caloriesIB.setImageResource(R.drawable.radio_unselected);
            distanceKmIB.setTag(R.drawable.radio_unselected);
            distanceMileIB.setTag(R.drawable.radio_unselected);
            stepsKmIB.setTag(R.drawable.radio_selected);
            stepsMileIB.setTag(R.drawable.radio_unselected);
            caloriesIB.setTag(R.drawable.radio_unselected);
        }

    }

}
