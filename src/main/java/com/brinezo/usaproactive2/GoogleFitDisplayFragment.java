/*
 * Inflates the Google Fit display tile into the static rootView, calls update and logs the end of
 * creation; update is also the refresh call made by GoogleFitEdit's Done button.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GoogleFitDisplayFragment extends Fragment {
	static View rootView;
	static ImageView googleFitIV;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.google_fit_display, container, false);
		
		update();
		Log.d("-----Act2Fit-----", "GoogleFit_Display - end");
		
		return rootView;
	}
    public static void update() {
    }
}
