/*
 * Shows the stored height with a unit label, or a placeholder text when no height is set. The
 * views sit in static fields so other code, such as HeightEditFragment, can call update and
 * setFontColor or read the views directly. These uses all need onCreateView to have run first, and
 * onCreateView itself ends by calling update.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HeightDisplayFragment extends Fragment{
	static View rootView;  
	public static TextView heightTV;
	public static TextView heightSTV;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.height_display, container, false);
		heightTV = (TextView)rootView.findViewById(R.id.heightTextView);	//キャラクタTextView
		heightTV.setTypeface(Common.fontl);									//フォントをTypefaceで上書き
		heightSTV = (TextView)rootView.findViewById(R.id.heightSubTextView);  //キャラクタTextView
		heightSTV.setTypeface(Common.fontl);									//フォントをTypefaceで上書き

		update();
		
		Log.d("-----Act2Fit-----", "Height_Display - end");
		return rootView;
	}

	
	public static void setFontColor(int color){
		heightTV.setTextColor(color);
		heightSTV.setTextColor(color);
	}

	
	public static void update() {
		// -1 means no height, so the placeholder string replaces the number. The unit label is
		// made INVISIBLE rather than GONE, so it still takes its space and the layout does not
		// shift.
		if(Common.mSetting.height == -1) {
			heightTV.setText(R.string.HD_HEIGHT);
			heightSTV.setVisibility(View.INVISIBLE);
		}else {
			heightTV.setText(String.valueOf(Common.mSetting.height));
			heightSTV.setVisibility(View.VISIBLE);
			heightSTV.setText(R.string.HD_CM);
		}
	}
}
