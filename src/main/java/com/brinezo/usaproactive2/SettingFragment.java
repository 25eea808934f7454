/*
 * Runs the settings tab: a grid of twelve tiles in a display layout, plus an overlaid edit layout
 * whose panels share the same view ids. Tapping a tile slides the edit layout in from an
 * off-screen corner, fills the chosen panel from Common.mSetting, then shows the keyboard and
 * focuses its field. moveOutEditView slides it back out and then either steps to the next tile
 * during first-time setup or pushes the edited values over BLE. All views, tables and corner
 * coordinates are static fields set in onCreateView, so onCreateView must run before any of the
 * static methods are called.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SettingFragment extends Fragment {

	
	/**
	 * Static, so each new inflation of the fragment replaces the view that every static method
	 * works on.
	 */
	public static View rootView;
	static LinearLayout dimmerLL;
	public static View displayView;
	public static View editView;
	LinearLayout editViewLL;
	/**
	 * Order of tiles in first-time setup: after tile i slides out, tile next[(i + 1) % 12] slides
	 * in. With next2, finishing Gender (0) opens next2[1] = 4 (Age), Age opens 5, and so on
	 * through 8, then next2[9] = 1 (Target), then next2[2] = 9 (GoalAlert).
	 */
	static int[] next;
	/**
	 * Row is the logical index being edited; column j is the layout weight given to edit panel
	 * editViewIDs[j]. Set to editWeight1 or editWeight2 in onCreateView.
	 */
	static float[][] editWeight;
	static int[] next2 = {0, 4, 9, 0, 0, 5, 6, 7, 8, 1, 0, 0, 0};
	static int[] next1 = {0, 4, 2, 3, 9, 5, 6, 7, 8, 1, 10, 11, 0};
	public static int doneButtonColor = Color.parseColor("#808082"); 
	/**
	 * Hidden focus holder, parked off screen, that takes focus whenever no edit panel is open.
	 */
	static EditText dummyET;
	/**
	 * One tile background per logical index, read in step with editViewIDs, so it needs at least
	 * twelve entries.
	 */
	static String bgColor[] = {"#F0EEF0", "#DBC9DA", "#F0EEF0", "#DBC9DA", "#F0EEF0", "#DBC9DA","#F0EEF0", "#DBC9DA","#F0EEF0", "#DBC9DA","#F0EEF0", "#DBC9DA"};

	/**
	 * Refilled from displayView on each pass of setSettingDisplayColor, setDisplayViewListener and
	 * clearDisplayViewListener.
	 */
	static FrameLayout[] displayViewFLs = new FrameLayout[12];
	/**
	 * Each corner lies one full screen beyond the visible edge, so an edit panel that starts or
	 * ends there is fully off screen.
	 */
	static int[] xCorners = new int[4];//top Left -> top right -> bottom right -> bottom left 
	static int[] yCorners = new int[4];//top Left -> top right -> bottom right -> bottom left 
	/**
	 * Used only to start the slide-out animation 100 ms after moveOutEditView is called.
	 */
	static Handler handler = new Handler();
	/**
	 * The position in this array is the "logical index" used by every method and table here. The
	 * same ids are looked up in both the display layout and the edit layout.
	 */
	static int editViewIDs[] = {
		R.id.Gender, 
		R.id.Target, 
		R.id.HeartRate, 
		R.id.IntervalTraining, 
		R.id.Age, 
		R.id.Height, 
		R.id.Weight, 
		R.id.Stride_Length,
		R.id.Hr24, 
		R.id.GoalAlert, 
		R.id.Language,
		R.id.GoogleFit
	};

	/**
	 * Corner each panel slides in from, e.g. Gender (0) uses corner 2, the bottom right point (2w,
	 * 2h).
	 */
	static int[] inIndex = {2,2,1,1,3,3,3,0,0,0,0,0}; //index of corner
	/**
	 * Same values as inIndex, so each panel leaves toward the corner it came from.
	 */
	static int[] outIndex = {2,2,1,1,3,3,3,0,0,0,0,0}; //index of corner
	
    /**
     * Used when a persistent BLE connection is needed. The edited panel's column is largest (0.5
     * or 0.333), and a neighbour is squeezed to 0.001. For example, row 2 gives HeartRate 0.5 and
     * Target 0.001.
     */
    static float[][] editWeight1 = {
	    {0.5f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.167f,0.5f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.001f,0.5f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.166f,0.001f,0.5f,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.333f,0.167f,0.167f,0.333f,0.001f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.333f,0.001f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.167f,0.333f,0.001f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.167f,0.167f,0.333f,0.001f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.167f,0.1f,0.001f,0.4f, 0.333f, 0.333f, 0.333f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f,0.001f, 0.999f, 0.001f, 0.001f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f,0.001f, 0.001f, 0.999f, 0.001f},
	    {0.333f,0.333f,0.167f,0.167f,0.167f,0.167f,0.167f,0.167f,0.001f, 0.001f, 0.001f, 0.999f}
    };
    
    /**
     * Used without a persistent connection. The first two columns are always 0.5 and HeartRate and
     * IntervalTraining always get 0, so those panels take no space.
     */
    static float[][] editWeight2 = {
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.333f,0.001f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.333f,0.001f,0.167f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.333f,0.001f,0.167f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.333f,0.001f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.1f,0.001f,0.4f, 0.333f, 0.333f, 0.333f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.001f, 0.999f, 0.001f, 0.001f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.001f, 0.001f, 0.999f, 0.001f},
	    {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.001f, 0.001f, 0.001f, 0.999f}
    };
    
    /**
     * Display-grid weights, applied by setDisplayWeight only when no persistent connection is
     * needed. They match the zero-weight HeartRate and IntervalTraining columns of editWeight2.
     */
    static float[] dispWeight = {0.5f,0.5f,0,0,0.167f,0.167f,0.167f,0.167f,0.167f, 0.333f, 0.333f, 0.333f};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout setup must finish before the corner, listener and colour steps below, because
		// they all look views up through these static fields.
		rootView =
				inflater.inflate(R.layout.tab_setting, container, false);
		dimmerLL = (LinearLayout) rootView.findViewById(R.id.dimmer);
		dummyET = (EditText) rootView.findViewById(R.id.dummyET);
		
		displayView = (LinearLayout) rootView.findViewById(R.id.DisplayView);
		editViewLL = (LinearLayout) rootView.findViewById(R.id.EditView);
		// With attachToRoot true, inflate returns the parent, so editView is editViewLL itself
		// holding the inflated panels.
		editView = inflater.inflate(R.layout.tab_setting_edit, editViewLL, true);	
		// The BLE mode picks both the setup order and the weight table. Only the non-persistent
		// case also reweights the display grid.
		if (!BLE.needPersistentConnect()) {
			next = next2;
			editWeight = editWeight2; 
			setDisplayWeight();
		} else {
			next = next1;
			editWeight = editWeight1;
		}

		// For a 1080x1920 screen the corners become (-1080,-1920), (2160,-1920), (2160,3840) and
		// (-1080,3840).
		DisplayMetrics metrics = new DisplayMetrics();
		Common.mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		xCorners[0] = -metrics.widthPixels;
		yCorners[0] = -metrics.heightPixels; 
		
		xCorners[1] = metrics.widthPixels * 2;
		yCorners[1] = -metrics.heightPixels; 

		xCorners[2] = metrics.widthPixels * 2;
		yCorners[2] = metrics.heightPixels * 2; 
		
		xCorners[3] = -metrics.widthPixels;
		yCorners[3] = metrics.heightPixels * 2; 

		
		// Edit panels stay invisible until a tile is tapped.
		hideAllEditView();
		setDisplayViewListener();

	    setSettingDisplayColor();

	    LinearLayout.LayoutParams etp = new LinearLayout.LayoutParams(
	        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // park the dummy field off screen at the bottom right corner
	    etp.leftMargin = xCorners[2];
	    etp.topMargin = yCorners[2];
	    dummyET.setLayoutParams(etp);
	    dummyET.requestFocus();
	    Common.setESCKeyHld(dummyET);
		// In first-time setup, the first panel opens at once. next[0] is 0 (Gender) in both order
		// tables.
		if (Common.appMode == 1) // first time setup
	    	moveInEditView(next[0]);
	    

	    Log.d("-----Act2Fit-----", "SettingFragment");
		setupScreenOrientationOption();
		Log.d("-----Act2Fit-----", "SettingFragment - end");


		// Background is set after the view tree is built, together with the sync-text handler
		// hookup.
		rootView.setBackgroundResource(R.drawable.usapro_background2);
		MainActivity.setSyncTextHandler();

	    return rootView;
	}
	
	/**
	 * Hr24 and ScreenOrientation share a row: each gets half without a persistent connection,
	 * otherwise Hr24 takes the full weight and ScreenOrientation is hidden with weight 0.
	 */
	void setupScreenOrientationOption() {
		if (!BLE.needPersistentConnect()) {
			FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.Hr24);
			layout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
			param.weight = 0.5f;
			layout.setLayoutParams(param);
			layout = (FrameLayout) rootView.findViewById(R.id.ScreenOrientation);
			layout.setVisibility(View.VISIBLE);
			param = (LinearLayout.LayoutParams) layout.getLayoutParams();
			param.weight = 0.5f;
			layout.setLayoutParams(param);
		} else {
			FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.Hr24);
			layout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
			param.weight = 1f;
			layout.setLayoutParams(param);
			layout = (FrameLayout) rootView.findViewById(R.id.ScreenOrientation);
			layout.setVisibility(View.INVISIBLE);
			param = (LinearLayout.LayoutParams) layout.getLayoutParams();
			param.weight = 0f;
			layout.setLayoutParams(param);
		}
		
	}
	
	/**
	 * Shows the dimming overlay behind an open edit panel.
	 */
	static void dimOn()
	{
		dimmerLL.setVisibility(View.VISIBLE);
	}
	/**
	 * Called at the end of each slide-out, except after a language change, which returns before
	 * reaching it.
	 */
	static void dimOff()
	{
		dimmerLL.setVisibility(View.INVISIBLE);
	}

	/**
	 * Gives the first child of each tile its alternating background and 3 px margins on all sides,
	 * then applies one font colour to the display fragments.
	 */
	public static void setSettingDisplayColor()
	{
	    int index = 0;
	    for (int id : editViewIDs) {
	    	displayViewFLs[index] = (FrameLayout) displayView.findViewById(id);
	    	((LinearLayout) displayViewFLs[index].getChildAt(0)).setBackgroundColor(Color.parseColor(bgColor[index]));
	        FrameLayout.LayoutParams tileParams = new FrameLayout.LayoutParams(
	            ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	        tileParams.setMargins(3,3,3,3);
	    	((LinearLayout) displayViewFLs[index].getChildAt(0)).setLayoutParams(tileParams);
	    	index++;
	    }
	    
	    setDisplayFontColor(Color.parseColor("#520F3D"));
	}
	
	/**
	 * Forwards the colour to seven display fragments. Tiles without a fragment listed here keep
	 * their own text colour.
	 */
	static void setDisplayFontColor(int val)
	{
	    TargetDisplayFragment.setFontColor(val);
	    AgeDisplayFragment.setFontColor(val);
	    HeightDisplayFragment.setFontColor(val);
	    WeightDisplayFragment.setFontColor(val);
	    StrideLengthDisplayFragment.setFontColor(val);
	    Hr24DisplayFragment.setFontColor(val);
		LanguageDisplayFragment.setFontColor(val);
	}

	/**
	 * viewIndex is a final copy of the loop counter, so each tile's listener opens its own logical
	 * index.
	 */
	static void setDisplayViewListener()
	{
	    int index = 0;
	    for (int id : editViewIDs) {
	   		displayViewFLs[index] = (FrameLayout) displayView.findViewById(id); 
	    	final int viewIndex = index;
	   		displayViewFLs[index].setOnClickListener(new View.OnClickListener() {
	   			public void onClick(View v) {
	   				moveInEditView(viewIndex);
				}
			});
	    	index++;
	    }

	}
	/**
	 * Called once a panel has slid in, so taps on the tiles underneath do nothing while editing.
	 * setDisplayViewListener restores them.
	 */
	static void clearDisplayViewListener()
	{
	    int index = 0;
	    for (int id : editViewIDs) {
	   		displayViewFLs[index] = (FrameLayout) displayView.findViewById(id); 
	   		displayViewFLs[index].setOnClickListener(null);
	    	index++;
	    }

	}
	
	/**
	 * Hides every edit panel but leaves its weight unchanged.
	 */
	static void hideAllEditView()
	{
		FrameLayout layout;
		for (int id : editViewIDs) {
			layout = (FrameLayout) editView.findViewById(id);
			layout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows only the panel whose real view id equals viewId.
	 */
	void highLightEditViewByID(int viewId)
	{
		FrameLayout layout;
		for (int id : editViewIDs) {
			layout = (FrameLayout) editView.findViewById(id);
			if (id == viewId)
				layout.setVisibility(View.VISIBLE);
			else
				layout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same as highLightEditViewByID, but maps the logical index through editViewIDs first.
	 */
	static void highLightEditView(int index)//param is logical index, not real id
	{
		FrameLayout layout;
		for (int id : editViewIDs) {
			layout = (FrameLayout) editView.findViewById(id);
			if ((id == editViewIDs[index]))
				layout.setVisibility(View.VISIBLE);
			else
				layout.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void moveInEditView(final int index)
	{
		// heart rate, interval training and Google Fit have no edit view here
		if ((index == 2) || (index == 11) || (index == 3)) {
			return;
		}
			
		// The order matters: setEditWeight makes every panel visible, so highLightEditView must
		// follow it to hide all but the chosen one.
		dummyET.setVisibility(View.INVISIBLE);
		dimOn();
		setEditWeight(index);
		highLightEditView(index);
		// Moves from the corner offset to (0,0). fillAfter keeps the layout at the end position
		// once the 700 ms run ends.
		TranslateAnimation anim = new TranslateAnimation(
            xCorners[inIndex[index]], 0f,
            yCorners[inIndex[index]], 0f);
    	anim.setInterpolator(new MoveInInterpolator());
    	anim.setDuration(700);
    	anim.setFillAfter(true);
    	anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                clearDisplayViewListener();
                updateEdit(index);
                showKb(index);
				setFocus(index);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });



    	editView.startAnimation(anim);
	}
	
	/**
	 * Applies row index of editWeight, column by column, to the edit panels, and makes each one
	 * visible.
	 */
	static void setEditWeight(int index)
	{
		FrameLayout layout;
		LinearLayout.LayoutParams param;
	    int j = 0;
	    for (int id : editViewIDs) {
	    	layout = (FrameLayout) editView.findViewById(id); 
	    	layout.setVisibility(View.VISIBLE);
	    	param = (LinearLayout.LayoutParams) layout.getLayoutParams();
	    	param.weight = (editWeight[index][j++]);
	    	layout.setLayoutParams(param);
	    }
	}
	
	/**
	 * Same per-column loop as setEditWeight, but on the display tiles using dispWeight.
	 */
	static void setDisplayWeight()
	{
		FrameLayout layout;
		LinearLayout.LayoutParams param;
	    int j = 0;
	    for (int id : editViewIDs) {
	    	layout = (FrameLayout) displayView.findViewById(id); 
	    	layout.setVisibility(View.VISIBLE);
	    	param = (LinearLayout.LayoutParams) layout.getLayoutParams();
	    	param.weight = (dispWeight[j++]);
	    	layout.setLayoutParams(param);
	    }
	}
	
	/**
	 * Closes the keyboard first, then slides the panel toward its corner. The animation starts 100
	 * ms later through the static handler.
	 */
	public static void moveOutEditView(final int index)
	{
		hideKb(index);
		final TranslateAnimation anim = new TranslateAnimation(
		    0f, xCorners[outIndex[index]],
		    0f, yCorners[outIndex[index]]
		    );
    	anim.setInterpolator(new MoveOutInterpolator());
    	anim.setDuration(700);
    	anim.setFillAfter(true);
    	anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
        		// Setup ends only when no setting is unset. Then the mode is saved and the app
        		// switches to normal mode. Otherwise the next tile opens, except after the last
        		// index (11).
        		if (Common.appMode == 1) { // first time setup
        			if (Common.mSetting.isNoneUnset()) {
        				Common.printToast("about to switch to normal mode!");
        				Common.appMode = 2; // normal mode
        				LocalStorage.saveSetting();
            			Common.switchToNormalMode();
        			} else {
	        			if (index < editViewIDs.length - 1) {
		        			moveInEditView(next[(index +1)%12]);
	        			}
        			}
        		} else {
        			// A language change reloads the locale, fragments and arrays in a posted
        			// runnable. It returns early, skipping the listener restore and dimOff below.
        			if (index == 10) { //language is select
        				new Handler().post(new Runnable() {
        					public void run() {
        						MainActivity.setLocaleByLang(Common.mSetting.language);
	        					((MainActivity) Common.mActivity).removeAllGenericFragment();
	        					((MainActivity) Common.mActivity).setSettingAdaptor();
	        					MainActivity.reloadArrayForLocaleChanged();
        					}
        				});
        				return;
        			}
        			// Back in browse mode: panels hidden, tile taps re-enabled, focus returned to
        			// the off-screen field.
        			hideAllEditView();
        			setDisplayViewListener();
					dummyET.setVisibility(View.VISIBLE);
        			dummyET.requestFocus();
					// Device updates are sent only when tech is 1 and a persistent connection is
					// needed. Each case pushes only the groups that index affects.
					if ((Common.mPhoneSetting.tech == 1) && (BLE.needPersistentConnect())) {
						switch (index) {
						case 0: //gender
						case 1: //target
						case 4: //age
						case 5: //height
						case 6: //weight
						case 7: //strideLength
						case 9: //goal alert
							BLE.updatePedometer();
							break;
						case 2: //HeartRate
							BLE.updateHRMLevel();
							BLE.updateMode();
							break;
						case 3: //Interval Training
							BLE.updateTraining();
							BLE.updateMode();
							break;
						case 8: //Hr24
							BLE.updatePedometer();
							BLE.updateAlarm();
							BLE.updateMode();
							break;
						default:
							break;
						}
					}
        		}
    			dimOff();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	editView.startAnimation(anim);
            }
        }, 100);

	}
	
	/**
	 * Indexes 0, 9, 10 and 11 have no text field here, so nothing is hidden for them.
	 */
	static void hideKb(int index)
	{
		InputMethodManager imm = (InputMethodManager)Common.mActivity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		switch(index)
		{
			case 1:
				imm.hideSoftInputFromWindow(TargetEditFragment.targetET.getWindowToken(), 0);
				break;
			case 2:
				imm.hideSoftInputFromWindow(HeartRateEditFragment.upperAlertET.getWindowToken(), 0);
				break;
			case 3:
				imm.hideSoftInputFromWindow(IntervalTrainingEditFragment.cycleET.getWindowToken(), 0);
				break;
			case 4:
				imm.hideSoftInputFromWindow(AgeEditFragment.ageET.getWindowToken(), 0);
				break;
			case 5:
				imm.hideSoftInputFromWindow(HeightEditFragment.heightET.getWindowToken(), 0);
				break;
			case 6:
				imm.hideSoftInputFromWindow(WeightEditFragment.weightET.getWindowToken(), 0);
				break;
			case 7:
				imm.hideSoftInputFromWindow(StrideLengthEditFragment.strideLengthET.getWindowToken(), 0);
				break;
			case 8:
				imm.hideSoftInputFromWindow(Hr24EditFragment.alarmHrET.getWindowToken(), 0);
				break;
		}
	}
	
	/**
	 * Mirrors hideKb: only indexes 1 to 8 have a field to show the keyboard for.
	 */
	static void showKb(int index)
	{
		InputMethodManager imm = (InputMethodManager)Common.mActivity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		switch(index)
		{
		case 1:
			imm.showSoftInput(TargetEditFragment.targetET, 0);
			break;
		case 2:
			imm.showSoftInput(HeartRateEditFragment.upperAlertET, 0);
			break;
		case 3:
			imm.showSoftInput(IntervalTrainingEditFragment.cycleET, 0);
			break;
		case 4:
			imm.showSoftInput(AgeEditFragment.ageET, 0);
			break;
		case 5:
			imm.showSoftInput(HeightEditFragment.heightET, 0);
			break;
		case 6:
			imm.showSoftInput(WeightEditFragment.weightET, 0);
			break;
		case 7:
			imm.showSoftInput(StrideLengthEditFragment.strideLengthET, 0);
			break;
		case 8:
			imm.showSoftInput(Hr24EditFragment.alarmHrET, 0);
			break;
		}
	}
	
	/**
	 * A stored value of -1 means unset and loads a fixed default instead. For example, an unset
	 * goal shows 10000 and an unset age shows 32.
	 */
	static void updateEdit(int index)
		{
			switch(index)
			{
				case 1:
					if (Common.mSetting.goal == -1)
					TargetEditFragment.targetET.setText(String.valueOf(10000));
					else
					TargetEditFragment.targetET.setText(String.valueOf(Common.mSetting.goal));
				    TargetEditFragment.update();
					break;
				case 2:
					// hrm packs the upper alert in the low byte and the lower alert in the next
					// byte. For example, 0x5A96 shows upper 150 and lower 90.
					if (Common.mSetting.hrm == -1)
						HeartRateEditFragment.upperAlertET.setText(String.valueOf(Setting.HEART_RATE_UPPER_ALERT_DEF));
					else
						HeartRateEditFragment.upperAlertET.setText(String.valueOf(Common.mSetting.hrm & 0xff));
					if (Common.mSetting.hrm == -1)
						HeartRateEditFragment.lowerAlertET.setText(String.valueOf(Setting.HEART_RATE_LOWER_ALERT_DEF));
					else
						HeartRateEditFragment.lowerAlertET.setText(String.valueOf((Common.mSetting.hrm >> 8) & 0xff));
					break;
				case 3:
					// it packs the interval in byte 0, the rest time in byte 1 and the cycle in
					// byte 2. For example, 0x0A1E3C shows cycle 10, rest 30 and interval 60.
					if (Common.mSetting.it == -1)
						IntervalTrainingEditFragment.cycleET.setText(String.valueOf(Setting.INTERVAL_TRAINING_CYCLE_DEF));
					else
						IntervalTrainingEditFragment.cycleET.setText(String.valueOf((Common.mSetting.it >> 16) & 0xff));
					if (Common.mSetting.it == -1) {
						IntervalTrainingEditFragment.intervalET.setText(String.valueOf(Setting.INTERVAL_TRAINING_INTERVAL_DEF));
						IntervalTrainingEditFragment.restTimeET.setText(String.valueOf(Setting.INTERVAL_TRAINING_REST_DEF));
					} else {
						IntervalTrainingEditFragment.intervalET.setText(String.valueOf(Common.mSetting.it & 0xff));
						IntervalTrainingEditFragment.restTimeET.setText(String.valueOf((Common.mSetting.it >> 8) & 0xff));
					}
					break;
				case 4:
					if (Common.mSetting.age == -1)
						AgeEditFragment.ageET.setText(String.valueOf(32));
					else
						AgeEditFragment.ageET.setText(String.valueOf(Common.mSetting.age));
					break;
				case 5:
					if (Common.mSetting.height == -1)
						HeightEditFragment.heightET.setText(String.valueOf(170));
					else
						HeightEditFragment.heightET.setText(String.valueOf(Common.mSetting.height));
					break;
				case 6:
					if (Common.mSetting.weight == -1)
						WeightEditFragment.weightET.setText(String.valueOf(60));
					else
						WeightEditFragment.weightET.setText(String.valueOf(Common.mSetting.weight));
					break;
				case 7:
					if (Common.mSetting.sLength == -1)
						StrideLengthEditFragment.strideLengthET.setText(String.valueOf(24));
					else
						StrideLengthEditFragment.strideLengthET.setText(String.valueOf(Common.mSetting.sLength));
					break;
				case 8:
				        // Hr24 fills its own fields inside its fragment's update.
				        Hr24EditFragment.update();
					break;
			}
		}
	/**
	 * Select-all on focus makes the first keystroke replace the loaded value instead of adding to
	 * it.
	 */
	static void setFocus(int index)
	{
		switch(index)
		{
        case 1:
        	TargetEditFragment.targetET.setSelectAllOnFocus(true);
        	TargetEditFragment.targetET.requestFocus();		
        	break;
    	case 2:
    		HeartRateEditFragment.upperAlertET.setSelectAllOnFocus(true);
    		HeartRateEditFragment.upperAlertET.requestFocus();		
        	break;
        case 3:
        	IntervalTrainingEditFragment.cycleET.setSelectAllOnFocus(true);
    		IntervalTrainingEditFragment.cycleET.requestFocus();		
        	break;
        case 4:
        	AgeEditFragment.ageET.setSelectAllOnFocus(true);
    		AgeEditFragment.ageET.requestFocus();		
        	break;
        case 5:
        	HeightEditFragment.heightET.setSelectAllOnFocus(true);
    		HeightEditFragment.heightET.requestFocus();		
        	break;
        case 6:
        	WeightEditFragment.weightET.setSelectAllOnFocus(true);
    		WeightEditFragment.weightET.requestFocus();		
        	break;
        case 7:
        	StrideLengthEditFragment.strideLengthET.setSelectAllOnFocus(true);
    		StrideLengthEditFragment.strideLengthET.requestFocus();		
        	break;
        case 8:
        	Hr24EditFragment.alarmHrET.setSelectAllOnFocus(true);
    		Hr24EditFragment.alarmHrET.requestFocus();		
        	break;
		}
	}
	void moveDummyET()
	{

	}

}
