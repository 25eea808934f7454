/*
 * Edit screen for the alarm's on/off state and time, writing straight into Common.mSetting. update
 * loads the checkbox and the two fields from alarmOn and alarmTime, showing 17:50 when the time is
 * unset. Losing focus, the keyboard's Next and Done actions and the Done button call
 * setSettingAlarmTime, which packs the typed hour and minute into alarmTime and matches alarmOn
 * and bit 0x40 of modeOn to the checkbox. The Done button and keyboard Done also save through
 * Common.saveSetting, refresh Hr24DisplayFragment and close the view with
 * SettingFragment.moveOutEditView. The views live in static fields, so update and setButton need
 * onCreateView to have run.
 */
package com.brinezo.usaproactive2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class Hr24EditFragment extends Fragment {

    static View rootView;
    static LinearLayout doneBT;

    static TextView alarmOnTV;
    static CheckBox alarmOnCB;

    static EditText alarmHrET;
    static EditText alarmMinET;
    static TextView alarmColonTV;

    /**
     * Identifies this edit view to SettingFragment.moveOutEditView.
     */
    public final static int fragIndex = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hr24_edit, container, false);

        doneBT = (LinearLayout) rootView.findViewById(R.id.doneButton);
        alarmOnTV = (TextView) rootView.findViewById(R.id.alarmOnTextView);
        alarmOnCB = (CheckBox) rootView.findViewById(R.id.alarmOnCheckBox);

        alarmHrET = (EditText) rootView.findViewById(R.id.hrEditText);
        alarmMinET = (EditText) rootView.findViewById(R.id.minEditText);
        alarmColonTV = (TextView) rootView.findViewById(R.id.colonTextView);

        alarmOnTV.setTextSize(20);
        alarmHrET.setTextSize(25);
        alarmMinET.setTextSize(25);

        // Looks up the platform's dark checkbox drawable by name; getIdentifier returns 0 when no
        // such resource exists.
        int resId = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
        alarmOnCB.setButtonDrawable(resId);

        doneBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // store the entered alarm time and alarm setting, then close the edit view
                setSettingAlarmTime();
                // Saved after setSettingAlarmTime so the stored settings include the typed time;
                // the display is refreshed from those values before the view closes.
                Common.saveSetting();
                Hr24DisplayFragment.update();
                SettingFragment.moveOutEditView(fragIndex);

            }
        });

        ((TextView) doneBT.getChildAt(0)).setTypeface(Common.fontl);
        doneBT.setBackgroundColor(SettingFragment.doneButtonColor);

        alarmColonTV.setTypeface(Common.fontl);
        alarmOnTV.setTypeface(Common.fontl);
        alarmHrET.setTypeface(Common.fontl);
        alarmMinET.setTypeface(Common.fontl);

        alarmHrET.setSelectAllOnFocus(true);
        alarmMinET.setSelectAllOnFocus(true);


        // Limits typing to hours 0..23 and minutes 0..59; an edit that would leave the text
        // outside the range or non-numeric is refused.
        alarmHrET.setFilters(new InputFilter[]{new InputFilterMinMax("0", "23")});
        alarmMinET.setFilters(new InputFilter[]{new InputFilterMinMax("0", "59")});

        alarmOnCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same -128 / 0 encoding that Hr24DisplayFragment.update tests.
                if (alarmOnCB.isChecked())
                    Common.mSetting.alarmOn = -128;
                else
                    Common.mSetting.alarmOn = 0;

                hideKb();
            }
        });

        alarmHrET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) Common.mActivity.getSystemService(Common.mActivity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(alarmHrET, InputMethodManager.SHOW_IMPLICIT);

                } else {

                    // An empty field counts as 0. hr24 == 0 is the 12-hour mode, matching
                    // setTimeMode's case 0.
                    int hr = alarmHrET.getText().toString().equals("") ? 0 : Integer.valueOf(alarmHrET.getText().toString()).intValue();

                    if(hr == 0 && Common.mSetting.hr24 == 0)        // 12hr : 00:25->12:25
                        hr = 12;

                    // Re-pads to two digits, e.g. "7" becomes "07", before the value is packed.
                    alarmHrET.setText(String.format("%02d", hr));
                    setSettingAlarmTime();
                    hideKb();

                }

            }
        });

        alarmMinET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) Common.mActivity.getSystemService(Common.mActivity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(alarmMinET, InputMethodManager.SHOW_IMPLICIT);

                } else {

                    // An empty minute field becomes "00" before packing.
                    int min = alarmMinET.getText().toString().equals("") ? 0 : Integer.valueOf(alarmMinET.getText().toString()).intValue();
                    alarmMinET.setText(String.format("%02d", min));
                    setSettingAlarmTime();
                    hideKb();

                }

            }
        });

        alarmHrET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {

                    if(!alarmHrET.getText().toString().equals(""))
                        setSettingAlarmTime();
                    else
                        Common.mSetting.alarmTime = -1;


                    alarmOnCB.setChecked(true);
                    Common.mSetting.alarmOn = -128;

                    alarmMinET.requestFocus();

                    return true;
                }
                return false;
            }
        });


        alarmMinET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {

                    if(!alarmMinET.getText().toString().equals(""))
                        setSettingAlarmTime();
                    else
                        Common.mSetting.alarmTime = -1;

                    alarmOnCB.setChecked(true);
                    Common.mSetting.alarmOn = -128;

                    return true;
                }
                return false;
            }
        });


        // Next on the hour field stores the time, or marks it unset with -1 when the hour is
        // empty, forces the alarm on and moves focus to the minutes.
        alarmHrET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {

                    if(!alarmHrET.getText().toString().equals(""))
                        setSettingAlarmTime();
                    else
                        Common.mSetting.alarmTime = -1;


                    alarmOnCB.setChecked(true);
                    Common.mSetting.alarmOn = -128;

                    alarmMinET.requestFocus();

                    return true;
                }
                return false;
            }
        });


        // Done on the minute field commits everything: the time (or -1 when empty), alarm on, the
        // mode bit, a display refresh, closing the view and saving.
        alarmMinET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {

                    if(!alarmMinET.getText().toString().equals(""))
                        setSettingAlarmTime();
                    else
                        Common.mSetting.alarmTime = -1;

                    alarmOnCB.setChecked(true);
                    Common.mSetting.alarmOn = -128;
                    setAlarmMode(true);

                    Hr24DisplayFragment.update();

                    SettingFragment.moveOutEditView(fragIndex);
                    Common.saveSetting();


                    return true;
                }
                return false;
            }
        });

        update();

        Log.d("-----Act2Fit-----", "HR24 Edit - end");

        return rootView;
    }

    /**
     * Packs the time only when both fields are non-empty, otherwise alarmTime keeps its old value.
     * Worked: "7" and "5" give (7 << 8) | 5 = 1797. The on flag and mode bit are always synced to
     * the checkbox.
     */
    void setSettingAlarmTime()
    {
        String sHr = alarmHrET.getText().toString();
        String sMin = alarmMinET.getText().toString();

        if(!sMin.equals("") && !sHr.equals(""))
        {
            int m = ((Integer.parseInt(sMin)) & 0xFF);
            int h = ((Integer.parseInt(sHr)) << 8);

            Common.mSetting.alarmTime = (h | m);

        }

        if(alarmOnCB.isChecked()) {
            Common.mSetting.alarmOn = -128;
            setAlarmMode(true);
        }
        else {
            Common.mSetting.alarmOn = 0;
            setAlarmMode(false);
        }
    }

    /**
     * 17:50 is shown when alarmTime is -1 and unpacked from the high and low bytes otherwise.
     */
    public static void update()
    {
        int h = 17;
        int m = 50;

        if(Common.mSetting.alarmTime != -1) {
            h = ((Common.mSetting.alarmTime >> 8) & 0xFF);
            m = ((Common.mSetting.alarmTime) & 0xFF);
        }

        alarmOnCB.setChecked(Common.mSetting.alarmOn == -128);
        alarmHrET.setText(String.format("%02d", h));
        alarmMinET.setText(String.format("%02d", m));

        setButton(Common.mSetting.hr24);
    }


    /**
     * Fills an empty hour or minute field with "00" and puts the 0..23 hour filter back on.
     */
    public static void setButton(int state)
    {
        int h, m;

        if(!alarmHrET.getText().toString().equals(""))
            h = Integer.valueOf(alarmHrET.getText().toString()).intValue();
        else
            alarmHrET.setText("00");


        if(!alarmMinET.getText().toString().equals(""))
            m = Integer.valueOf(alarmMinET.getText().toString()).intValue();
        else
            alarmMinET.setText("00");

        alarmHrET.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "23")});
    }

    /**
     * Styles spinner items with the shared font: the closed view in white, centred, size 20, with
     * no padding; dropdown items only get the font.
     */
    private static class MySpinnerAdapter<S> extends ArrayAdapter<String> {
        private MySpinnerAdapter(Context context, int id, List<String> objects) {
            super(context, id, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setTypeface(Common.fontl);
            view.setTextColor(Color.parseColor("#FFFFFF"));
            view.setTextSize(20);
            view.setPadding(0, 0, 0, 0);
            view.setGravity(Gravity.CENTER);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)super.getDropDownView(position, convertView, parent);
            view.setTypeface(Common.fontl);
            return view;
        }
    }

    /**
     * The hour field's window token is used for both fields, since they share one window.
     */
    void hideKb()
    {

        InputMethodManager imm = (InputMethodManager)Common.mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(alarmHrET.getWindowToken(), 0);

    }

    void setAlarmMode(boolean on)
    {
        // bit 0x40 of modeOn is the alarm flag
        if(on)
        {
            Common.mSetting.modeOn |= 0x40;
        }
        else
        {
            // OR sets and AND with the complement clears only 0x40, keeping the other mode bits.
            Common.mSetting.modeOn &= ~0x40;
        }
    }

}
