/*
 * Lets the user pick the app language from a spinner that lists only the enabled entries of
 * lang_array. The choice is stored as an index into Common.language in Common.mSetting.language. A
 * selection writes the setting at once, and the Done button writes it again, refreshes
 * LanguageDisplayFragment, closes the edit view and saves. Spinner positions do not match setting
 * indexes because disabled entries are dropped, so the choice is mapped back by name.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageEditFragment extends Fragment {
	static final int fragIndex = 10;
	static LinearLayout doneBT;
	static Spinner languageSpinner;
	static TextView languageTV;
	/**
	 * These flags are indexed by lang_array position, and six of the 13 are on (0-3, 8 and 12).
	 * lang_array must not hold more entries than this array, or the filtering loop indexes past
	 * its end.
	 */
	static boolean[] languageEnabled={true,true,true,true,false,false,false,false,
		true,false,false,false,true};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.language_edit, container, false);
		languageTV = (TextView)view.findViewById(R.id.languageTextView);
		languageSpinner = (Spinner)view.findViewById(R.id.languageSpinner);
		doneBT = (LinearLayout) view.findViewById(R.id.doneButton);
		
		languageTV.setTypeface(Common.fontl);
		languageTV.setTextSize(20);
		List<String> languageList;
		languageList = Arrays.asList(getResources().getStringArray(R.array.lang_array));
		List<String> list=new ArrayList<String>();
		// Disabled entries are skipped, so the spinner positions are compacted. For example,
		// lang_array index 8 ends up at spinner position 4.
		for(int i=0;i<languageList.size();i++){
			if(languageEnabled[i]==true){
				list.add(languageList.get(i));
			}
		}
		MySpinnerAdapter<String> dataAdapter = 
		  new MySpinnerAdapter<String>(Common.mActivity,
		      android.R.layout.simple_spinner_item, list);
		    languageSpinner.setAdapter(dataAdapter);
		
		// The index is found by matching text, so it relies on lang_array and Common.language
		// holding identical strings. It is -1 when the current language is disabled or missing
		// from the list.
		int languagePos=list.indexOf(Common.language[Common.mSetting.language]);
		languageSpinner.setSelection(languagePos);
		
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				setSetting();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}

		});
		
		doneBT.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View view) {
				setSetting();
				LanguageDisplayFragment.update();
				SettingFragment.moveOutEditView(fragIndex);
				Common.saveSetting();
		   }
		});
	    ((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);
	    doneBT.setBackgroundColor(SettingFragment.doneButtonColor);
	    
		return view;
	}
	
	/**
	 * This searches Common.language for the selected text. If nothing matches, found ends equal to
	 * the array length and the setting is left unchanged.
	 */
	void setSetting(){
		String language=languageSpinner.getSelectedItem().toString();
		int found;
		found=0;
		for(String str: Common.language){
			if(str.equals(language))break;
			found++;
		}
		if(found<Common.language.length){
			Common.mSetting.language=found;
		}
	}
	
	/**
	 * The closed spinner shows white, centered, size-20 text with no padding, while dropdown rows
	 * only get the app font.
	 */
	static private class MySpinnerAdapter<S> extends ArrayAdapter<String> {
	
		private MySpinnerAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);			
		}
		 @Override
	      public View getView(int position, View convertView, ViewGroup parent) {
			TextView tView=(TextView)super.getView(position, convertView, parent);
			tView.setTypeface(Common.fontl);
			tView.setTextColor(Color.parseColor("#FFFFFF"));
			tView.setTextSize(20);
			tView.setPadding(0, 0, 0, 0);
			tView.setGravity(Gravity.CENTER);
			return tView;
		 }
		 
	      @Override
	      public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    	TextView tView=(TextView)super.getDropDownView(position, convertView, parent);
			tView.setTypeface(Common.fontl);
			return tView;
	      }

	}
}
