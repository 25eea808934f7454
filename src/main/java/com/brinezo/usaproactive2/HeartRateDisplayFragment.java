/*
 * Shows the heart_rate_display layout and keeps its root view in a static field, which is replaced
 * each time onCreateView runs.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeartRateDisplayFragment extends Fragment{
    static View rootView;
	static LinearLayout heartRateLL; 
	static ImageView heartRateIV,upperAlertIV,lowerAlertIV; 
	static TextView heartRateTV,upperAlertTV,lowerAlertTV;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		rootView = inflater.inflate(R.layout.heart_rate_display, container, false);
		return rootView;
	}
	
	public static void setFontColor(int progress){
		
	}
	
	public static void update(){
	}



}
