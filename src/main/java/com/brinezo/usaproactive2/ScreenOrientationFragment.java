/*
 * Shows bit 0x08 of Common.mSetting.goalAlert as an on/off screen-rotation image and toggles it.
 * Each tap flips the bit, redraws the image, pushes the change with BLE.updatePedometer and saves
 * the settings.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScreenOrientationFragment extends Fragment {
	ImageView soIV;
	static View rootView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.screen_orientation,
				container, false);
		soIV = (ImageView) rootView.findViewById(R.id.ScreenOrientationIV);

		update();
		setHandler();
		
		Log.d("-----Act2Fit-----", "ScreenOrientation_Display - end");

		return rootView;
	}
	
 /**
  * Common.mSetting must be loaded before the view is created; a set bit shows the green on image,
  * a clear bit the gray off image.
  */
 void update() {
	if ((Common.mSetting.goalAlert & 0x08) != 0) {
		soIV.setBackgroundColor(Color.parseColor("#00FF00"));
		soIV.setImageResource(R.drawable.screen_rotation_on);
	} else {
		soIV.setBackgroundColor(Color.GRAY);
		soIV.setImageResource(R.drawable.screen_rotation_off);
	}
}
 void setHandler() {
	soIV.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// XOR flips only that bit: e.g. 0x02 becomes 0x0A, and a second tap turns it back to
			// 0x02.
			Common.mSetting.goalAlert = (byte) (Common.mSetting.goalAlert ^ 0x08);
			update();
			BLE.updatePedometer();
			Common.saveSetting();
		}
	});
}
}
