/*
 * Shows the configured age from Common.mSetting with a units caption. Its views are static and
 * assigned in onCreateView, so update and setFontColor need no instance but work only after a view
 * has been created.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AgeDisplayFragment extends Fragment {
  static View rootView;
  public static TextView ageTV;
  public static TextView ageSTV; // subtextview
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
  	rootView = inflater.inflate(R.layout.age_display, container, false);
    ageTV = (TextView) rootView.findViewById(R.id.ageTextView);
    ageTV.setTypeface(Common.fontl);
    ageSTV = (TextView) rootView.findViewById(R.id.ageSubTextView);
    ageSTV.setTypeface(Common.fontl);
  	update();
  	return rootView;
  }
  
  public static void setFontColor(int col) {		//---set font color stuff
	  ageTV.setTextColor(col);
	  ageSTV.setTextColor(col);
  }
  
  public static void update(){
  	 // -1 means no age is set: the prompt text is shown and the caption hidden.
  	 if (Common.mSetting.age == -1){
  	 	ageTV.setText(R.string.AD_AGE);
  	 	ageSTV.setVisibility(View.INVISIBLE);
  	 }else{
  	 	ageTV.setText(String.valueOf(Common.mSetting.age));
  	 	ageSTV.setVisibility(View.VISIBLE);
  	 	ageSTV.setText(R.string.AD_YR);
  	 }
  }
}
