/*
 * Lets the user edit the stride length in centimetres. onCreateView limits input with
 * InputFilterMinMax bounded by "1" and "150", fills the field with the saved value or 32, and
 * matches its text sizes to the display fragment's views, so that fragment must already have been
 * created. The keyboard's Done action and the done button run the same commit steps: the text is
 * parsed into Common.mSetting.sLength, with empty input meaning -1, the display is refreshed, the
 * editor is closed, and the setting is saved.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StrideLengthEditFragment extends Fragment {

    /**
     * This is passed to SettingFragment.moveOutEditView to identify this editor when it is closed.
     */
    public static final int fragIndex = 7 ;
    static LinearLayout doneBT ;

    public static EditText strideLengthET;
    static TextView strideLengthTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stride_length_edit, container, false);

        doneBT = (LinearLayout)rootView.findViewById(R.id.doneButton);
        strideLengthET = (EditText) rootView.findViewById(R.id.strideLengthEditText);
        strideLengthTV = (TextView) rootView.findViewById(R.id.strideLengthTextView);
        strideLengthET.setTypeface(Common.fontl);
        strideLengthET.setTextSize(50);
        strideLengthTV.setTypeface(Common.fontl);

        strideLengthET.setFilters(new InputFilter[]{new InputFilterMinMax("1", "150")});

        if(Common.mSetting.sLength != -1) {
            strideLengthET.setText(String.valueOf(Common.mSetting.sLength), TextView.BufferType.EDITABLE);
            strideLengthTV.setText(R.string.SLE_CM) ;
        }
        else {
            // The default of 32 is only shown; the setting stays -1 until the user commits.
            strideLengthET.setText(String.valueOf(32));
            strideLengthTV.setText(R.string.SLE_CM) ;
        }

        strideLengthET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Clearing the field stores -1, which StrideLengthDisplayFragment treats
                        // as unset and shows as a label.
                        if(!strideLengthET.getText().toString().equals(""))
                            Common.mSetting.sLength = Integer.parseInt(strideLengthET.getText().toString());
                        else
                            Common.mSetting.sLength = -1;
                        // The display is refreshed before the editor closes and the setting is
                        // saved, so the new value is visible right away.
                        StrideLengthDisplayFragment.update();
                        SettingFragment.moveOutEditView(fragIndex);
                        Common.saveSetting();
                        return true;
                }
                // Any other editor action returns false, leaving it to the default handling.
                return false;
            }
        });

        // The done button repeats the Done action's steps exactly, so any change to the commit
        // logic must be made in both places.
        doneBT.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(!strideLengthET.getText().toString().equals(""))
                    Common.mSetting.sLength = Integer.parseInt(strideLengthET.getText().toString());
                else // Empty input
                    Common.mSetting.sLength = -1;

                StrideLengthDisplayFragment.update();
                SettingFragment.moveOutEditView(fragIndex);
                Common.saveSetting();
            }
        });

        ((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);
        doneBT.setBackgroundColor(SettingFragment.doneButtonColor);

        strideLengthET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Gaining focus asks for the soft keyboard with SHOW_IMPLICIT.
                    InputMethodManager imm = (InputMethodManager) Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(strideLengthET, InputMethodManager.SHOW_IMPLICIT);
                    strideLengthTV.setText(R.string.SLE_CM);
                }
            }
        });

        Common.setESCKeyHld(strideLengthET);
        // Both sizes are copied in pixels from the display fragment's static views, so the edit
        // field matches the readout it replaces.
        strideLengthET.setTextSize(TypedValue.COMPLEX_UNIT_PX,StrideLengthDisplayFragment.strideLengthTV.getTextSize());
        strideLengthTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,StrideLengthDisplayFragment.strideLengthSTV.getTextSize());

        return rootView;
    }
}
