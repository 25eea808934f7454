/*
 * Draws one day's goal progress as a ring with percentage, caption and optional blinking, and lets
 * the arrows move the ActivityFragment pager one page either way. index is a position in
 * Common.history given through setIndex before the view is built and saved across recreation;
 * onCreateView sizes ring and fonts from the screen, binds views and calls setWheel to fill them.
 * Sizes, the blink animation and mainTV are static, so every wheel shares them and each new view
 * overwrites them.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinezo.circularprogress.ProgressIndicator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActivityWheelFragment extends Fragment {
	public View mView;
	ProgressIndicator mProgressIndicator;
	/**
	 * Static: holds the main text view of whichever wheel was created last.
	 */
	public static TextView mainTV;
	TextView subTV, subSubTV;
	ActivityWheelFragment mFrag;
	/**
	 * Position in Common.history; -1 marks the placeholder page used when there is no history.
	 */
	int index; //index of the wheel
	ImageView leftArrowIV,rightArrowIV;
	private static Animation an;
	static DisplayMetrics dm;
    static float density, fsize, fsize2, fsize3;
	static int wSize;
	
	public void setIndex(int num){
		index = num;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// A page the FragmentManager rebuilds after recreation keeps the day it showed.
		if (savedInstanceState != null) index = savedInstanceState.getInt("index");
		dm = new DisplayMetrics();
		Common.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density  = getResources().getDisplayMetrics().density;
		// Main text is width in dp over 6.5 (360 dp gives about 55), captions over 18 (about 20).
		fsize = dm.widthPixels/density/6.5f;
		fsize2 = dm.widthPixels/density/18f;
    	fsize3 = dm.widthPixels/density/18f;
		// Ring side is 1/1.4 of screen width capped at half the height: 1080x1920 gives 771, under
		// the 960 cap.
		wSize = (int) (dm.widthPixels/1.4f);
		if (wSize > dm.heightPixels * 0.5f) {
			wSize = (int) (dm.heightPixels * 0.5f);
		}
		
		mFrag = this;
    	mView = inflater.inflate(R.layout.activity_wheel, container, false);
    	
    	mProgressIndicator = (ProgressIndicator) mView.findViewById(R.id.progress_indicator);
    	// Zero alpha leaves the ring's background transparent.
    	mProgressIndicator.setBackgroundColor(Color.parseColor("#00FFFFFF"));
    	FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(wSize,wSize, Gravity.CENTER);
		mProgressIndicator.setLayoutParams(param);
    	
    	mainTV = (TextView) mView.findViewById(R.id.mainTextView);
    	subTV = (TextView) mView.findViewById(R.id.subTextView);
    	subSubTV = (TextView) mView.findViewById(R.id.subSubTextView);
    	mainTV.setTypeface(Common.fontl);
    	subTV.setTypeface(Common.fontr);
    	subSubTV.setTypeface(Common.fontr);
    	leftArrowIV = (ImageView) mView.findViewById(R.id.leftArrowImageView);
    	rightArrowIV = (ImageView) mView.findViewById(R.id.rightArrowImageView);
    	leftArrowIV.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v){
    			// Moving left lowers the page position, which reaches a higher history index since
    			// page i shows index size-i-1.
    			Common.getActivityFragment().mPager.setCurrentItem(Common.getActivityFragment().mPager.getCurrentItem() - 1,true);
    		}
    	});
    	rightArrowIV.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v){
    			// Moving right raises the page position, reaching a lower history index.
    			Common.getActivityFragment().mPager.setCurrentItem(Common.getActivityFragment().mPager.getCurrentItem() + 1,true);
    		}
    	});

    	setWheel();
    	
    	return mView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
	}

	public void setWheel() {
		// Empty history shows the no-data prompt and leaves ring, arrows and click handler
		// untouched.
		if (Common.history.size() == 0){
			mainTV.setText(R.string.AW_NO_DATA);
			subTV.setText(R.string.AW_SYNC_NOW);
			subSubTV.setText("");
			return;
		}
		
		// The placeholder index becomes 0 once history exists, so a stale empty page shows the
		// first record.
		if (index == -1) {
			index = 0;
		}
		int curWheelNum = index;
		
		//hide arrow unclickable for first left and last right button
		if (curWheelNum == 0){
			rightArrowIV.setVisibility(View.INVISIBLE);
		}
		
		if (curWheelNum == Common.history.size() - 1){
			leftArrowIV.setVisibility(View.INVISIBLE);
		}
		
		History m = Common.history.get(curWheelNum);
		float goalPercent = m.getGoalInPercent();
		//for animation
        mProgressIndicator.setValue(goalPercent/100);
        int color = Color.parseColor("#ADAD1E");
        int trans = Color.parseColor("#00000000");
        int glow = Color.parseColor("#EBDF5C");
        int fontColor = Color.parseColor("#7B006C");
        mProgressIndicator.setGradualChange(false);
        mProgressIndicator.setForegroundColor(color);
        mProgressIndicator.setGlowColor(glow);
        mainTV.setTextColor(fontColor);
        mainTV.setShadowLayer(10, 0, 0, trans);
        mainTV.setTextSize(fsize);
        subTV.setTextColor(fontColor);
        subTV.setShadowLayer(10, 0, 0, trans);
        subTV.setTextSize(fsize2);
        subSubTV.setTextColor(fontColor);
        subSubTV.setShadowLayer(10, 0, 0, trans);
        subSubTV.setTextSize(fsize3);
        
        // The cast truncates: 99.9 shows as 99%.
        mainTV.setText(String.valueOf((int)goalPercent) + "%");
        
        String sdDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        if (m.date.equals(sdDate)){
		     subTV.setText(R.string.AW_GOAL);
		     // Only today's wheel reacts to taps, calling BLE.updateToday and then Common.genPNG;
		     // an IOException from the latter is only printed.
		     mView.setOnClickListener(new OnClickListener() {
		    	    @Override
		    	    public void onClick(View v)
		    	    {
		    	    	BLE.updateToday();
		    	    	try {
							Common.genPNG();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    	    }
		     });
        }else{
        	subTV.setText(Common.formatDate(m.date));
        }
        if (goalPercent >= 100){
        	//blink me!
        	subSubTV.setText(R.string.AW_YOU_DID_IT);
        	mProgressIndicator.setGradualChange(false);
        	// Blinks only when the bit with value 2 of goalAlert is set.
        	if ((Common.mSetting.goalAlert & 2) == 2){
        		blinkWheel();
        	}
        }

        // Width limits are half, a third and 0.3 of the screen width in pixels for the three
        // labels.
        Common.correctWidth(mainTV,(int)(Common.screenWidthDp * Common.screenDensity * (0.50)));
        Common.correctWidth(subTV,(int)(Common.screenWidthDp * Common.screenDensity / 3.0f));
        Common.correctWidth(subSubTV,(int)(Common.screenWidthDp * Common.screenDensity * (0.90) / 3));
	}

	private void rotateWheel(){
		an = new RotateAnimation(0.0f, 360.0f,
		        Animation.RELATIVE_TO_SELF, 0.5f,
		        Animation.RELATIVE_TO_SELF, 0.5f);

		an.setDuration(3000);               // duration in ms
		an.setRepeatCount(Animation.INFINITE); // infinite repeated
		an.setInterpolator(new LinearInterpolator());
		an.setRepeatMode(Animation.RESTART); // restarts each repeat
		an.setFillAfter(true);               // keep rotation after animation

		mProgressIndicator.setAnimation(an);
	}
	
	private void blinkWheel(){
		// Fades from transparent to opaque each second, forever; one animation object drives ring
		// and caption so they blink together.
		an = new AlphaAnimation(0.0f, 1.0f);

		an.setDuration(1000);               // duration in ms
		an.setRepeatCount(Animation.INFINITE); // infinite repeated
		an.setInterpolator(new LinearInterpolator());
		an.setRepeatMode(Animation.RESTART); // restarts each repeat
		an.setFillAfter(true);               // keep final state after animation

		mProgressIndicator.setAnimation(an);
		subSubTV.setAnimation(an);
	} 
}
