/*
 * Shows the stored stride length and sets the text size used by the neighbouring age, height and
 * weight readouts. onCreateView keeps both text views in static fields and calls update, which the
 * edit fragment also calls after a change. update treats a stored length of -1 as unset, fits both
 * views to the available width, and copies their final pixel sizes onto the other three fragments'
 * static views, so those views must already exist when it runs.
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

public class StrideLengthDisplayFragment extends Fragment {

    static View rootView;

    public static TextView strideLengthTV;
    public static TextView strideLengthSTV;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.stride_length_display, container, false);
        strideLengthTV = (TextView) rootView.findViewById(R.id.strideLengthTextView);
        strideLengthTV.setTypeface(Common.fontl);

        strideLengthSTV = (TextView) rootView.findViewById(R.id.strideLengthSubTextView);
        strideLengthSTV.setTypeface(Common.fontl);

        update();
        Log.d("-----Act2Fit-----", "StrideLength_Display - end");
        return rootView;
    }

    public static void setFontColor(int color) {
        strideLengthTV.setTextColor(color);
        strideLengthSTV.setTextColor(color);
    }

    public static void update() {
        // When the length is unset, a label is shown at size 30 and the centimetre subtext is
        // hidden. Otherwise, the number is shown at size 50 with the subtext visible.
        if(Common.mSetting.sLength == -1) {
            strideLengthTV.setTextSize(30);
            strideLengthTV.setText(R.string.SLD_STRIDE_LENGTH);
            strideLengthSTV.setText(R.string.SLD_CM_STRIDE) ;
            strideLengthSTV.setVisibility(View.INVISIBLE);
        }
        else {
            strideLengthTV.setTextSize(50);
            strideLengthTV.setText(String.valueOf(Common.mSetting.sLength));
            strideLengthSTV.setVisibility(View.VISIBLE);
            strideLengthSTV.setText(R.string.SLD_CM_STRIDE) ;

        }
        // The width limit is screenWidth × screenDensity × 0.5 / 2; for example, 360 × 3 gives 270
        // pixels.
        Common.correctWidth(strideLengthTV, (int) ((Common.screenWidth * Common.screenDensity * 0.5) / 2));
        Common.correctWidth(strideLengthSTV, (int) ((Common.screenWidth * Common.screenDensity * 0.5) / 2));
        // getTextSize returns pixels, so COMPLEX_UNIT_PX copies the exact size that correctWidth
        // left here, keeping all four readouts the same size.
        AgeDisplayFragment.ageTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,strideLengthTV.getTextSize());
        HeightDisplayFragment.heightTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,strideLengthTV.getTextSize());
        WeightDisplayFragment.weightTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,strideLengthTV.getTextSize());
        AgeDisplayFragment.ageSTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,strideLengthSTV.getTextSize());
        HeightDisplayFragment.heightSTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,strideLengthSTV.getTextSize());
        WeightDisplayFragment.weightSTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,strideLengthSTV.getTextSize());
    }
}
