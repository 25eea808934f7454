/*
 * Shows the alarm state from Common.mSetting: the alarm time in 12- or 24-hour form when the alarm
 * is on, or an "alarm off" text otherwise. onCreateView stores the views in static fields and
 * calls update, so update, setTimeMode and setFontColor can be called from elsewhere, such as
 * after Hr24EditFragment saves, but only once a view exists. Text is fitted with
 * Common.correctWidth to a fraction of the screen width in pixels, wider when
 * BLE.needPersistentConnect is true.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Hr24DisplayFragment extends Fragment {

    static View rootView;
    static ImageView alarmImageView;
    static TextView timeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hr24_display, container, false);

        alarmImageView = (ImageView) rootView.findViewById(R.id.alarmImageView);
        timeTextView = (TextView) rootView.findViewById(R.id.hr24TimeTextView);

        timeTextView.setTypeface(Common.fontl);

        Log.d("-----Act2Fit-----", "24-Hour_Display");

        update();

        Log.d("-----Act2Fit-----", "24-Hour_Display - end");

        return rootView;
    }

    /**
     * Needs onCreateView to have run, since timeTextView is dereferenced directly.
     */
    public static void setFontColor(int c)
    {
        timeTextView.setTextColor(c);
    }

    public static void update()
    {

        // alarmOn uses -128 for on and 0 for off, the same values Hr24EditFragment writes.
        if(Common.mSetting.alarmOn == -128) {         // alarm on

            setTimeMode( Common.mSetting.hr24 );

            // The alarm icon is only set here when a persistent connection is needed; otherwise
            // the image keeps what it had.
            if(BLE.needPersistentConnect())
                alarmImageView.setImageResource(R.drawable.alarm_colored);

            // This runs after setTimeMode's own correctWidth call, so it is the last width
            // applied: e.g. 360 dp at density 3 gives 360 * 3 * 0.3 = 324.
            Common.correctWidth( timeTextView, (int)(Common.screenWidthDp * Common.screenDensity * 0.6 / 2 ) );

        }
        else                                                // alarm off
        {
            alarmImageView.setImageResource(0);
            timeTextView.setTextSize(30);
            if(!BLE.needPersistentConnect())
                Common.correctWidth( timeTextView, (int)(Common.screenWidthDp * Common.screenDensity * 0.8 / 4 ) );
            else
                Common.correctWidth( timeTextView, (int)(Common.screenWidthDp * Common.screenDensity * 0.8 / 2 ) );

            timeTextView.setText(R.string.H24D_ALARM_OFF);
        }

    }

    /**
     * state comes from mSetting.hr24: 0 gives 12-hour text, -128 gives 24-hour text, -1 shows the
     * word "Alarm", and other values leave the text unchanged.
     */
    public static void setTimeMode(int state) {

        String text = "";

        SimpleDateFormat sdf_24hour = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat sdf_12hour = new SimpleDateFormat("h:mmaa", Locale.US);

        int h, m;

        // -1 marks an unset alarm time and is shown as 00:00.
        if(Common.mSetting.alarmTime == -1) {
            h = 0;
            m = 0;
        } else {
            // alarmTime packs the hour in bits 8..15 and the minute in bits 0..7, e.g. 4402 = (17
            // << 8) | 50 gives 17:50.
            h = (Common.mSetting.alarmTime >> 8) & 0xff;
            m = (Common.mSetting.alarmTime & 0xff);
        }

        switch (state) {
            case -1:            // Alarm
                timeTextView.setTextSize(30);
                timeTextView.setText("Alarm");
                break;

            default:
                break;
            case 0:             // 12H
                try {
                    // Round-trips through a 24-hour parse to a US-locale 12-hour format, e.g.
                    // 17:50 becomes "5:50PM"; on a parse failure the text stays empty.
                    text = sdf_12hour.format( sdf_24hour.parse( String.format("%02d:%02d", h, m) ));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                timeTextView.setTextSize(30);
                timeTextView.setText(text);
                break;
            case -128:           // Alarm mode 24Hour
                text = String.format("%02d:%02d", h, m);
                timeTextView.setTextSize(40);
                timeTextView.setText(text);
                break;
        }

        // The width is refit for every state, including the default one that changes no text.
        if(!BLE.needPersistentConnect())
            Common.correctWidth( timeTextView, (int)(Common.screenWidthDp * Common.screenDensity * 0.8 / 4 ) );
        else
            Common.correctWidth( timeTextView, (int)(Common.screenWidthDp * Common.screenDensity * 0.8 / 2 ) );

    }


}
