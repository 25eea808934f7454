/*
 * Edits the interval-training setting, which is kept as one packed int in Common.mSetting.it,
 * through three numeric fields and an on/off checkbox. onCreateView finds and styles the views,
 * fills the fields from the packed int (or from the Setting defaults when it is -1), and then
 * installs the listeners. The keyboard moves from cycles (Next) to rest time (Next) to interval
 * (Done). Each of these steps writes its own byte, and the final step updates the display, closes
 * the edit view and saves. The Done button instead rewrites all three value bytes at once and
 * leaves the top flag byte as it is.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;

public class IntervalTrainingEditFragment extends Fragment {
	/**
	 * SettingFragment.moveOutEditView receives this index to tell which edit view to close.
	 */
	public static final int fragIndex = 3;
	/**
	 * These fields are static so the anonymous listeners and the helper methods share the views
	 * from the latest inflation.
	 */
	static LinearLayout doneBT;
	static EditText cycleET,intervalET,restTimeET;
	static TextView cycleTV,intervalTV,iTrainingOnTV,intervalUnitTV,restTimeTV,
		restTimeUnitTV;
	static CheckBox iTrainingOnCB;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.interval_training_edit, container, false);
		doneBT = (LinearLayout) view.findViewById(R.id.doneButton);
		cycleET = (EditText) view.findViewById(R.id.cycleEditText);
		intervalET = (EditText) view.findViewById(R.id.intervalEditText);
		restTimeET = (EditText) view.findViewById(R.id.restTimeEditText);
		cycleTV = (TextView) view.findViewById(R.id.cycleTextView);
		intervalTV = (TextView) view.findViewById(R.id.intervalTextView);
		iTrainingOnTV = (TextView) view.findViewById(R.id.intervalTrainingOnTextView);
		intervalUnitTV = (TextView) view.findViewById(R.id.intervalUnitTextView);
		restTimeTV = (TextView) view.findViewById(R.id.restTimeTextView);
		restTimeUnitTV = (TextView) view.findViewById(R.id.restTimeUnitTextView);
	    iTrainingOnCB = (CheckBox)view.findViewById(R.id.intervalTrainingOnCheckBox);

	    // The platform checkbox drawable is looked up by name at runtime; getIdentifier returns 0
	    // when no such resource exists.
	    int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
	    iTrainingOnCB.setButtonDrawable(id);
	    iTrainingOnCB.setFocusable(true);
	    cycleET.setTypeface(Common.fontl);
		intervalET.setTypeface(Common.fontl);
		cycleET.setTextSize(20);
		intervalET.setTextSize(20);
		cycleTV.setTypeface(Common.fontl);
		intervalTV.setTypeface(Common.fontl);
		iTrainingOnTV.setTypeface(Common.fontl);
		intervalUnitTV.setTypeface(Common.fontl);
		restTimeET.setTypeface(Common.fontl);
		restTimeTV.setTypeface(Common.fontl);
		restTimeUnitTV.setTypeface(Common.fontl);
		cycleTV.setTextSize(20);
		intervalTV.setTextSize(20);
		iTrainingOnTV.setTextSize(17);
		intervalUnitTV.setTextSize(20);
		restTimeET.setTextSize(20);
		restTimeTV.setTextSize(20);
		restTimeUnitTV.setTextSize(20);
		
		// The bounds passed here, 1 and 99, lie within the 0 to 255 range of the single byte each
		// field is packed into.
		cycleET.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "99")});
		intervalET.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "99")});
		restTimeET.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "99")});
		// Focusing a field selects its whole value, so typing replaces it instead of appending to
		// it.
		cycleET.setSelectAllOnFocus(true);
		intervalET.setSelectAllOnFocus(true);
		restTimeET.setSelectAllOnFocus(true);
		
		// it packs: on flag (bits 24-31), cycles (16-23), rest time (8-15), interval (0-7)
	    iTrainingOnCB.setChecked((Common.mSetting.it & 0xFF000000)==0xff000000);
	    // -1 has all 32 bits set, so the check above also shows the box as checked for an unset
	    // value. Example: it = 0xFF051E1E gives cycles (it>>16)&0xff = 5, rest (it>>8)&0xff = 30
	    // and interval it&0xff = 30. The shift binds tighter than &, and the mask drops the sign
	    // bits that >> copies in.
	    if(Common.mSetting.it!=-1){
	    	Common.printToast("it_is_not_unset");
	    	cycleET.setText(String.valueOf((Common.mSetting.it >>16 & 0xff)), BufferType.EDITABLE);
			restTimeET.setText(String.valueOf((Common.mSetting.it >>8 & 0xff)), BufferType.EDITABLE);
			intervalET.setText(String.valueOf((Common.mSetting.it & 0xff)), BufferType.EDITABLE);
	    }else{
	    	Common.printToast("it_is_unset");
	    	cycleET.setText(String.valueOf(Setting.INTERVAL_TRAINING_CYCLE_DEF), BufferType.EDITABLE);
			restTimeET.setText(String.valueOf(Setting.INTERVAL_TRAINING_REST_DEF), BufferType.EDITABLE);
			intervalET.setText(String.valueOf(Setting.INTERVAL_TRAINING_INTERVAL_DEF), BufferType.EDITABLE);
	    }

	    // Toggling only sets or clears the top byte and keeps the three value bytes (an unset it
	    // takes the defaults first).
	    iTrainingOnCB.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View view) {
		    // By the time onClick runs, the CheckBox has already toggled, so isChecked below
		    // reports the new state.
		    setDefaultIfUnset();
		    if(iTrainingOnCB.isChecked()){
			    // The whole top byte is set to 0xFF because the checked test at load compares all
			    // eight bits, not just one.
			    Common.mSetting.it=Common.mSetting.it|0xFF000000;
			    setITMode(true);
		    }else{
			    // This clears the flag byte only. For example, 0xFF051E1E becomes 0x00051E1E, so
			    // the values survive for the next time the setting is switched on.
			    Common.mSetting.it=Common.mSetting.it&0x00FFFFFF;
			    setITMode(false);
		    }
			 	// The soft keyboard is hidden after a toggle so it does not stay open over the
			 	// checkbox.
			 	InputMethodManager imm=(InputMethodManager) 
						Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cycleET.getWindowToken(), 0);
		    }
		});
	    
	   
	    
	    cycleET.setOnEditorActionListener(new OnEditorActionListener() {        
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	if(actionId==EditorInfo.IME_ACTION_NEXT){
	    		setDefaultIfUnset();
	    		if(!cycleET.getText().toString().equals("")){
	    			// Bits 16-23 are cleared and the parsed count is ORed in. For example, 8
	    			// becomes 0x00080000, and 0xFF051E1E becomes 0xFF081E1E.
	    			Common.mSetting.it=(Common.mSetting.it&0xff00ffff)
						    |(Integer.parseInt(cycleET.getText().toString())<<16);
				}else{
					Common.mSetting.it=(Common.mSetting.it&0xff00ffff)
							|(Setting.INTERVAL_TRAINING_CYCLE_DEF<<16);
				}
				// Committing any field through the keyboard switches interval training on in three
				// places: the checkbox, the flag byte and mode bit 10.
				iTrainingOnCB.setChecked(true);
				Common.mSetting.it=Common.mSetting.it|0xFF000000;
				setITMode(true);
				
	    		// Returning true consumes the action, so the keyboard's own Next handling does not
	    		// move focus a second time.
	    		restTimeET.requestFocus();
	           
	        return true;
	        }
	        return false;
	      }
		});
	    
	    // Done on the interval field finishes the chain. It writes the last byte, refreshes the
	    // display, closes the edit view and then persists the setting.
	    intervalET.setOnEditorActionListener(new OnEditorActionListener() {        
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	if(actionId==EditorInfo.IME_ACTION_DONE){
	    		setDefaultIfUnset();
	    		if (!intervalET.getText().toString().equals("")){
					// Interval lives in the low byte, so no shift is needed. Masking with
					// 0xFFFFFF00 keeps the flag, cycle and rest bytes.
					Common.mSetting.it=(Common.mSetting.it & 0xFFFFFF00)
						    |Integer.parseInt(String.valueOf(intervalET.getText()));
				}else{
					Common.mSetting.it=(Common.mSetting.it&0xFFFFFF00)|Setting.INTERVAL_TRAINING_INTERVAL_DEF;
				}
				iTrainingOnCB.setChecked(true);
				Common.mSetting.it=Common.mSetting.it|0xFF000000;
				setITMode(true);
				
				// The display is refreshed before the edit view closes, and the setting is saved
				// to storage last.
				IntervalTrainingDisplayFragment.update();
	    		SettingFragment.moveOutEditView(fragIndex);
	    		
	    		Common.saveSetting();
	           
	        return true;
	        }
	        return false;
	      }
		});
	    
	    // Next on rest time writes bits 8-15 and then sends focus on to the interval field.
	    restTimeET.setOnEditorActionListener(new OnEditorActionListener() {        
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	if(actionId==EditorInfo.IME_ACTION_NEXT){
	    		setDefaultIfUnset();
	    		if (!restTimeET.getText().toString().equals("")){
					// The shift binds tighter than |, so only the parsed value moves to bits 8-15.
					// An empty field falls back to 30.
					Common.mSetting.it=(Common.mSetting.it & 0xFFFF00FF)
							|Integer.parseInt(String.valueOf(restTimeET.getText()))<<8;
				}else{
					Common.mSetting.it=(Common.mSetting.it&0xFFFF00FF)|(Setting.INTERVAL_TRAINING_REST_DEF<<8);
				}
				iTrainingOnCB.setChecked(true);
				Common.mSetting.it=Common.mSetting.it|0xFF000000;
				setITMode(true);
	    		
	    		intervalET.requestFocus();
	           
	        return true;
	        }
	        return false;
	      }
		});
	    
	    // All three fields show the soft keyboard when they gain focus and hide it when they lose
	    // focus.
	    cycleET.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View view, boolean hasFocus) {
		        if (hasFocus) {
		           InputMethodManager imm=(InputMethodManager) 
		           Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.showSoftInput(cycleET, InputMethodManager.SHOW_IMPLICIT);
		        }else{
		        	InputMethodManager imm=(InputMethodManager) 
		        	Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(cycleET.getWindowToken(), 0);
		        }
		    }
		   });
	    intervalET.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View view, boolean hasFocus) {
		        if (hasFocus) {
		           InputMethodManager imm=(InputMethodManager) 
		           Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.showSoftInput(intervalET, InputMethodManager.SHOW_IMPLICIT);
		        }else{
		        	InputMethodManager imm=(InputMethodManager) 
		        	Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(intervalET.getWindowToken(), 0);
		        }
		    }
		   });
	    restTimeET.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View view, boolean hasFocus) {
		        if (hasFocus) {
		           InputMethodManager imm=(InputMethodManager) 
		           Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.showSoftInput(restTimeET, InputMethodManager.SHOW_IMPLICIT);
		        }else{
		        	InputMethodManager imm=(InputMethodManager) 
		        	Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(intervalET.getWindowToken(), 0);
		        }
		    }
		   });

	    // Each byte is taken from its field, or from the Setting default when the field is empty.
	    // setDefaultIfUnset is not called here, and neither the checkbox nor the mode bit is
	    // touched. The setting is saved before the display updates and the view closes.
	    doneBT.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View view) {
		      if(!cycleET.getText().toString().equals("")){
				Common.mSetting.it=(Common.mSetting.it&0xff00ffff)
							|(Integer.parseInt(cycleET.getText().toString())<<16);
			}else{
				Common.mSetting.it=(Common.mSetting.it&0xff00ffff)
						|(Setting.INTERVAL_TRAINING_CYCLE_DEF<<16);
			}
			
			if (!intervalET.getText().toString().equals("")){
				Common.mSetting.it=(Common.mSetting.it & 0xFFFFFF00)
						    |Integer.parseInt(String.valueOf(intervalET.getText()));
			}else{
				Common.mSetting.it=(Common.mSetting.it&0xFFFFFF00)|Setting.INTERVAL_TRAINING_INTERVAL_DEF;
			}
			
			if (!restTimeET.getText().toString().equals("")){
				Common.mSetting.it=(Common.mSetting.it & 0xFFFF00FF)
						|Integer.parseInt(String.valueOf(restTimeET.getText()))<<8;
			}else{
				Common.mSetting.it=(Common.mSetting.it&0xFFFF00FF)|(Setting.INTERVAL_TRAINING_REST_DEF<<8);
			}
		    Common.saveSetting();
			IntervalTrainingDisplayFragment.update();
			SettingFragment.moveOutEditView(fragIndex);
		   }
		});
	    ((TextView)doneBT.getChildAt(0)).setTypeface(Common.fontl);
	    // The button color is shared with the other edit views through SettingFragment.
	    doneBT.setBackgroundColor(SettingFragment.doneButtonColor);
	    Common.setESCKeyHld(cycleET);
		return view;
	}
	
	/**
	 * Sets or clears bit 10 (0x0400) of modeOn. The mask 0xFB00 + 0xFF = 0xFBFF clears only that
	 * bit, so for example 0x0403 becomes 0x0003. The cast back to short keeps the low 16 bits.
	 */
	void setITMode(boolean modeOnOff){
		if(modeOnOff==true){
		   Common.mSetting.modeOn=(short) (Common.mSetting.modeOn | (0x1<<10));
		}else{
		   Common.mSetting.modeOn=(short) (Common.mSetting.modeOn & (0xFB00 + 0xFF));
		}
		
	}

	/**
	 * An unset it (-1) takes the defaults the fields show (5 cycles, 30 rest, 30 interval) before a
	 * key or the checkbox writes one part of it, so the other value bytes are not left at 255.
	 */
	void setDefaultIfUnset(){
		if(Common.mSetting.it==-1)
			Common.mSetting.it=Setting.INTERVAL_TRAINING_ON_DEF|(Setting.INTERVAL_TRAINING_CYCLE_DEF<<16)
					|(Setting.INTERVAL_TRAINING_REST_DEF<<8)|Setting.INTERVAL_TRAINING_INTERVAL_DEF;
	}
	
	
}
