/*
 * Shows the currently chosen language name, Common.language indexed by Common.mSetting.language.
 * onCreateView inflates and styles the text view and then calls update, which LanguageEditFragment
 * also calls after saving. Because the view fields are static, update and setFontColor act on the
 * most recently created view and need onCreateView to have run first.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LanguageDisplayFragment extends Fragment {
	static View rootView;
	static TextView languageTV;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.language_display, container, false);
		languageTV = (TextView) rootView.findViewById(R.id.languageTextView);
		
		languageTV.setTypeface(Common.fontl);
		languageTV.setTextSize(20);
		
		update();
		return rootView;
	}
	
	public static void update(){
		languageTV.setText(Common.language[Common.mSetting.language]);
		// The width is derived from the screen width in pixels (dp times density). For example,
		// 360dp at density 2 is 720, times 0.7 is 504, divided by 2 is 252, and divided by 3 is 84
		// pixels.
		Common.correctWidth(languageTV,
			(int)(Common.screenWidthDp*Common.screenDensity*0.7/2/3));
	}
	
	public static void setFontColor(int color){
		languageTV.setTextColor(color);
	}
}
