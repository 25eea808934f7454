/*
 * Shows one day's activity record as a swipeable progress wheel above a table of step, calorie,
 * distance, exercise time and deep sleep values. onCreateView sizes the fonts from the screen
 * width, binds the table's views and then builds the pager, whose pages are ActivityWheelFragment
 * instances built from Common.history with page 0 holding the last entry. Selecting a page maps
 * its position back to a history index and refills the table through setDashboard, which reads
 * Common.history, Common.sleepListData and Common.mSetting. The table views must be bound before
 * setFragmentPageViewer runs, because it ends by calling setDashboard.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

public class ActivityFragment extends Fragment
{
    public static final int index=0;
    public View rootView;
    
    ImageView stepIV, caloriesIV, distanceIV, exTimeIV, deepSleepIV;
    TextView stepTitleTV, caloriesTitleTV, distanceTitleTV, exTimeTitleTV, deepSleepTitleTV;
    public TextView stepValueTV, caloriesValueTV, distanceValueTV, exTimeValueTV, deepSleepValueTV;
    /**
     * Set in onCreateView; until then setFragmentPageViewer rebuilds only the list and returns
     * before touching any view.
     */
    ActivityFragment thisFragment;
    /**
     * Chosen by setDashboard and applied by setTextLogoColor, so it must be set before that call.
     */
    int fontColor;
    
    ActivityWheelFragment mWheelFragment;
    LinkedList<ActivityWheelFragment> fragments;
    ViewPager mPager;
    /**
     * History index of the page last selected, kept in step by the page listener.
     */
    int curWheelNum;
    
    DisplayMetrics dm;
    float density, fsize;
    MyWheelAdapter mAdapter;
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	
    	dm = new DisplayMetrics();
    	Common.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	density  = getResources().getDisplayMetrics().density;
    	// Text size in sp is the screen width in dp divided by 19; a 1080 px wide screen at
    	// density 3 is 360 dp, giving about 18.9.
    	fsize = dm.widthPixels/density/19f; 

        Log.d("XXXXAct2FitXXXX","onCreateView of ActivityFragment");
        rootView = inflater.inflate(R.layout.tab_activity, container, false);
        thisFragment = this;
        
        fragments = new LinkedList<>();

        stepIV = (ImageView) rootView.findViewById(R.id.stepIconImageView);
        caloriesIV = (ImageView) rootView.findViewById(R.id.caloriesIconImageView);
        distanceIV = (ImageView) rootView.findViewById(R.id.distanceIconImageView);
        exTimeIV = (ImageView) rootView.findViewById(R.id.exTimeIconImageView);
        deepSleepIV = (ImageView) rootView.findViewById(R.id.deepSleepIconImageView);

        stepTitleTV = (TextView) rootView.findViewById(R.id.stepTitleTextView);
        caloriesTitleTV = (TextView) rootView.findViewById(R.id.caloriesTitleTextView);
        distanceTitleTV = (TextView) rootView.findViewById(R.id.distanceTitleTextView);
        exTimeTitleTV = (TextView) rootView.findViewById(R.id.exTimeTitleTextView);
        deepSleepTitleTV = (TextView) rootView.findViewById(R.id.deepSleepTitleTextView);

        stepValueTV = (TextView) rootView.findViewById(R.id.stepValueTextView);
        caloriesValueTV = (TextView) rootView.findViewById(R.id.caloriesValueTextView);
        distanceValueTV = (TextView) rootView.findViewById(R.id.distanceValueTextView);
        exTimeValueTV = (TextView) rootView.findViewById(R.id.exTimeValueTextView);
        deepSleepValueTV = (TextView) rootView.findViewById(R.id.deepSleepValueTextView);

        stepTitleTV.setTypeface(Common.fontl);
        caloriesTitleTV.setTypeface(Common.fontl);
        distanceTitleTV.setTypeface(Common.fontl);
        exTimeTitleTV.setTypeface(Common.fontl);
        deepSleepTitleTV.setTypeface(Common.fontl);

        stepValueTV.setTypeface(Common.fontl);
        caloriesValueTV.setTypeface(Common.fontl);
        distanceValueTV.setTypeface(Common.fontl);
        exTimeValueTV.setTypeface(Common.fontl);
        deepSleepValueTV.setTypeface(Common.fontl);

        stepTitleTV.setTextSize(fsize);
        caloriesTitleTV.setTextSize(fsize);
        distanceTitleTV.setTextSize(fsize);
        exTimeTitleTV.setTextSize(fsize);
        deepSleepTitleTV.setTextSize(fsize);

        stepValueTV.setTextSize(fsize);
        caloriesValueTV.setTextSize(fsize);
        distanceValueTV.setTextSize(fsize);
        exTimeValueTV.setTextSize(fsize);
        deepSleepValueTV.setTextSize(fsize);
        
        // Runs after the value views are found because it ends with setDashboard, which writes to
        // them.
        setFragmentPageViewer();
        
        rootView.setBackgroundResource(R.drawable.usapro_background2);
        
        return rootView;
    }
    
    public void setFragmentPageViewer(){
    	int i;
    	
    	fragments = new LinkedList<>();
    	// Page i shows history index size-i-1, so with three records pages 0, 1, 2 show indices 2,
    	// 1, 0 and the last record comes first.
    	for (i = 0 ; i < Common.history.size(); i++){
    		ActivityWheelFragment fragment = new ActivityWheelFragment();
    		fragment.setIndex(Common.history.size()-i-1);
    		fragments.add(i,fragment);
    	}
    	
    	// With no history the pager still gets one page; index -1 makes setDashboard show dashes
    	// and the wheel show its no-data text.
    	if (Common.history.size() == 0) {
    		fragments = new LinkedList<>();
    		ActivityWheelFragment fragment = new ActivityWheelFragment();	//create an empty fragment
    		fragments.add(0,fragment);
    		fragments.get(0).setIndex(-1);
    	}
    	
    	if (thisFragment == null) {
    		return;
    	}
    	
        // The wheels are children of this fragment, so they are managed by its child fragment
        // manager.
        mAdapter = new MyWheelAdapter(thisFragment.getChildFragmentManager(), fragments);
        mPager = (ViewPager) rootView.findViewById(R.id.activity_view_pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            public void onPageSelected(int position) {
              	// Inverse of the page mapping above: with three records, position 0 gives index 2.
              	curWheelNum = Common.history.size() - position - 1;
            	setDashboard(curWheelNum);
            }

            public void onPageScrollStateChanged(int state) {}
         });
        // Page 0 is shown first, which holds index size-1; with empty history this is -1 and gives
        // dashes.
        setDashboard(Common.history.size() - 1); //cur = latest day
   }
    
    /**
     * Serves the wheels from the outer fragments list; its constructor replaces that outer field
     * rather than keeping its own copy, so pager and fragment read the same list.
     */
    public class MyWheelAdapter extends FragmentStatePagerAdapter{ 		//adapter pager, fragment lists
    	public MyWheelAdapter(FragmentManager fm, LinkedList<ActivityWheelFragment> _fragments){
    		super(fm);
    		fragments = _fragments;
    	}

    	@Override
    	public int getCount() {
    		return fragments.size();
    	}

    	@Override
    	public Fragment getItem(int pos) {
    		// Out-of-range positions yield null instead of throwing.
    		if ((pos >= 0) && (pos < fragments.size())) {
    			return fragments.get(pos);
    		}
    		else return null;
    	}

    	@Override
    	public int getItemPosition(Object object) {	//position derived from the wheel's history index
    		ActivityWheelFragment cur = ((ActivityWheelFragment)object);
    		// Reverses the page mapping: with three records a wheel for index 2 sits at position
    		// 0; anything outside 0..size-1, such as the placeholder's -1 on a single page giving
    		// 1, is reported as POSITION_NONE so the pager drops that page.
    		int pos = (fragments.size()-1) - cur.index;
    		if ((pos >= 0) && (pos < fragments.size())) {
    			return pos;
    		}
    		else return POSITION_NONE;
    	}
    	
    	@Override
    	public void notifyDataSetChanged() {
    	//redraw all existing wheel views before refreshing
    		for (int i = 0; i < fragments.size(); i++) {
    			// mView is null for wheels whose view was never created, so those are skipped.
    			View v = fragments.get(i).mView;
    			if (v != null) v.invalidate();
    		}
    		super.notifyDataSetChanged();
    	}
    }
    
    @Override
    public void onDetach() {
      super.onDetach();
      try {
          // Clears the support Fragment's private mChildFragmentManager field through reflection
          // after detaching; if the field is missing or inaccessible the failure is rethrown as a
          // RuntimeException.
          Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
          childFragmentManager.setAccessible(true);
          childFragmentManager.set(this, null);

      } catch (NoSuchFieldException e) {
          throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
      }
    }
    
    public void setTextLogoColor() {
    	int col = fontColor;
        stepTitleTV.setTextColor(col);
        caloriesTitleTV.setTextColor(col);
        distanceTitleTV.setTextColor(col);
        exTimeTitleTV.setTextColor(col);
        deepSleepTitleTV.setTextColor(col);

        stepValueTV.setTextColor(col);
        caloriesValueTV.setTextColor(col);
        distanceValueTV.setTextColor(col);
        exTimeValueTV.setTextColor(col);
        deepSleepValueTV.setTextColor(col);
    }

    public void setDashboard(int curWheelNum) { //only text, logo, color here, display wheel will in the other class...
    	// A negative index means no record is selected; only the values are cleared, icons and
    	// colours keep their last state.
    	if (curWheelNum < 0) { //do "-" here
    		stepValueTV.setText("-");
    		caloriesValueTV.setText("-");
    		distanceValueTV.setText("-");
    		exTimeValueTV.setText("-");
    		deepSleepValueTV.setText("-");
    		return;
    	}
    	History m = Common.history.get(curWheelNum);
    	float deepSleep = 0;
        // Looks for the sleep record with the same date; if several match the last one wins, and
        // with none the value stays 0.00.
        for(int i=0; i<Common.sleepListData.size(); i++){
             if(m.date.equals(Common.sleepListData.get(i).date)){
                 deepSleep = Common.sleepListData.get(i).deepSleep;	//in hour
             }
        }
        // Formats with the default locale, so the decimal separator follows the device.
        String deepSleepLen = String.format("%.2f",deepSleep);
        
        int mode = m.getGoalUnit();
        if (mode == -128) {
        	m.getTotalCal();
        	m.getGoalInPercent();
        } else if (mode == 0) {
        	m.getSteps();
        	m.getGoalInPercent();
        }
        // Colour and icons are reset on each call, then pushed to all ten text views.
        fontColor = Color.parseColor("#8D3C67");
        stepIV.setImageResource(R.drawable.step_icon);
        caloriesIV.setImageResource(R.drawable.calories_icon);
        distanceIV.setImageResource(R.drawable.distance_icon);
        exTimeIV.setImageResource(R.drawable.extime_icon);
        deepSleepIV.setImageResource(R.drawable.deepsleep_icon);
        setTextLogoColor();
        
        stepValueTV.setText(String.valueOf(m.getSteps()));
        caloriesValueTV.setText(String.format("%d",m.getTotalCal()) + " " + Common.mActivity.getString(R.string.TD_KCAL));
        
        // Today's date in the yyyy-MM-dd form that History.date is compared against.
        String sdDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        if (m.date.equals(sdDate)){
            // today's distance is converted to the unit currently set
            float dis = m.getDistance();
            // Converts only when setting and record disagree: a record of 5 in the unit coded 0
            // shown under setting -128 becomes 5 / 0.62137 ≈ 8.05, labelled in km.
            if (Common.mSetting.distUnit == -128 && m.getDistanceUnit() == Common.b2i((byte) 0)){
                dis = m.getDistance() / 0.62137f;
            }else if (Common.mSetting.distUnit == 0 && m.getDistanceUnit() == Common.b2i((byte) -128)){
                dis = m.getDistance() * 0.62137f;
            }
            // roundDown is applied before the two-decimal format; the label follows the current
            // setting.
            distanceValueTV.setText(String.format("%.2f", Common.roundDown(dis))+(Common.mSetting.distUnit == -128 ? " " + Common.mActivity.getString(R.string.TD_KM) : " " + Common.mActivity.getString(R.string.TD_MILE)));
        }else{
            // Past days are shown unconverted, labelled with the record's own unit.
            distanceValueTV.setText(String.format("%.2f", Common.roundDown(m.getDistance())) + (m.getDistanceUnit() == Common.b2i((byte) -128) ? " " + Common.mActivity.getString(R.string.TD_KM)  :" " + Common.mActivity.getString(R.string.TD_MILE)));
        }
        
        // getExTime is divided by 60 before labelling in hours: 90 shows as 1.50.
        exTimeValueTV.setText(String.format("%.2f", ((float)m.getExTime()/60)) + " " + Common.mActivity.getString(R.string.A_HR));
        deepSleepValueTV.setText(deepSleepLen + " " + Common.mActivity.getString(R.string.A_HR));
    }

    /**
     * Alternates alpha 10 and 20 black over the rows holding each icon; each icon's parent must be
     * a TableRow or the cast throws.
     */
    public void updateActivityTableColor() {    	
        ((TableRow) stepIV.getParent()).setBackgroundColor(Color.argb(10, 0, 0, 0));
        ((TableRow) caloriesIV.getParent()).setBackgroundColor(Color.argb(20, 0, 0, 0));
        ((TableRow) distanceIV.getParent()).setBackgroundColor(Color.argb(10, 0, 0, 0));
        ((TableRow) exTimeIV.getParent()).setBackgroundColor(Color.argb(20, 0, 0, 0));
        ((TableRow) deepSleepIV.getParent()).setBackgroundColor(Color.argb(10, 0, 0, 0));
    }
}
