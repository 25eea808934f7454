/*
 * Builds the sleep screen from a two-page ViewPager (graph page, then list page) and a tab host
 * whose Day, Week and Month tabs each show the matching date-picker fragment. Changing tab sets
 * the graph type in SleepGraphFragment and points curSleepIndex at the last entry of that period's
 * date list. It then redraws the bar graph, the line graph and the sleep list, and recolours the
 * tabs. The page fragments are kept in static fields that the static adapter returns, so they are
 * created before the adapter is attached. myContext comes from onAttach and is used for tab setup
 * and indicator inflation.
 */
package com.brinezo.usaproactive2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;

public class SleepFragment extends Fragment{
	/**
	 * Assigned in onAttach, which runs before onCreateView, so it is ready for the tab host setup
	 * and inflation.
	 */
	FragmentActivity myContext;

	public FragmentTabHost mTabHost;

	public View rootView;
	/**
	 * These are static so the static nested adapter can return them; each onCreateView replaces
	 * them with new instances.
	 */
	static Fragment mSleepGraphFragment;
	static Fragment mSleepListFragment;
	
	MySleepAdapter mAdapter;
	ViewPager mPager;
	
	static public int index = 4;
	


	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = layoutInflater.inflate(R.layout.tab_sleep, container,
				false);


		mSleepGraphFragment = new SleepGraphFragment();

		mSleepListFragment = new SleepListFragment();

		mAdapter = new MySleepAdapter(getChildFragmentManager());

		mPager = (ViewPager) rootView.findViewById(R.id.sleep_view_pager);
		mPager.setAdapter(mAdapter);
		
		mTabHost = (FragmentTabHost) rootView
				.findViewById(android.R.id.tabhost);
		// setup must run before any addTab call, and the tab contents go into the realtabcontent3
		// container using the child fragment manager.
		mTabHost.setup(myContext, getChildFragmentManager(),
				R.id.realtabcontent3);
		

		// ============================
		View monthIndicator;
		 monthIndicator = LayoutInflater.from(myContext).inflate(R.layout.tab_month,
		 null, false);

		View weekIndicator = LayoutInflater.from(myContext).inflate(R.layout.tab_week,
		 null, false);

		View dayIndicator = LayoutInflater.from(myContext).inflate(R.layout.tab_day,
		 null, false);
		
		
				 // The order in which tabs are added (day, week, month) fixes the positions 0, 1
				 // and 2 that the tab-change switch relies on.
				 mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.DAY))
				.setIndicator(dayIndicator),SleepDateDayFragment.class,null);


		 mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.WEEK))
				.setIndicator(weekIndicator),SleepDateWeekFragment.class,null);
			 

		 mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.MONTH))
				.setIndicator(monthIndicator),SleepDateMonthFragment.class,null);

		// ============================
		
		TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
		for (int i = 0; i < widget.getChildCount(); i++) {
			View v = widget.getChildTabViewAt(i);
			// Each indicator layout must contain a TextView tagged "title"; otherwise tv is null
			// and the next line throws.
			TextView tv = (TextView) v.findViewWithTag("title");
			tv.setTypeface(Common.fontr);
		      // The title colour comes from the theme palette, indexed by the phone setting's
		      // theme index.
		      tv.setTextColor(Common.tColor21[Common.mPhoneSetting.themeColorIndex]);


		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				// reset all tab backgrounds first
				 setTabColor(mTabHost);

				switch (mTabHost.getCurrentTab()) {
				case 0: {
					SleepGraphFragment.curGraphType = SleepGraphFragment.DAY;
					if (Common.sleepDateStringByDay.size() > 0) {
						// This targets the newest entry, which matches picker position 0: with 7
						// days the index is 6, and 7 - 1 - 0 also gives 6. An empty list leaves
						// the previous index unchanged.
						SleepGraphFragment.curSleepIndex = Common.sleepDateStringByDay.size() - 1;
					}
					SleepGraphFragment.drawBars(SleepBarGraphFragment.mView, SleepGraphFragment.DAY,SleepGraphFragment.BAR_GRAPH);
					SleepGraphFragment.drawBars(SleepLineGraphFragment.mView, SleepGraphFragment.DAY,SleepGraphFragment.LINE_GRAPH);

					SleepListFragment.addSleepRow();
				}
					break;
				case 1: {
					SleepGraphFragment.curGraphType = SleepGraphFragment.WEEK;
					if (Common.sleepDateStringByWeek.size() > 0) {
						SleepGraphFragment.curSleepIndex = Common.sleepDateStringByWeek.size() - 1;
					}
					SleepGraphFragment.drawBars(SleepBarGraphFragment.mView, SleepGraphFragment.WEEK,SleepGraphFragment.BAR_GRAPH);
					SleepGraphFragment.drawBars(SleepLineGraphFragment.mView, SleepGraphFragment.WEEK,SleepGraphFragment.LINE_GRAPH);

					SleepListFragment.addSleepRow();
				}
					break;
				case 2: {
					SleepGraphFragment.curGraphType = SleepGraphFragment.MONTH;
					if (Common.sleepDateStringByMonth.size() > 0) {
						SleepGraphFragment.curSleepIndex = Common.sleepDateStringByMonth.size() - 1;
					}

					SleepGraphFragment.drawBars(SleepBarGraphFragment.mView, SleepGraphFragment.MONTH,SleepGraphFragment.BAR_GRAPH);
					SleepGraphFragment.drawBars(SleepLineGraphFragment.mView, SleepGraphFragment.MONTH,SleepGraphFragment.LINE_GRAPH);

					SleepListFragment.addSleepRow();
				}
					break;
				}
			}
		});
		
		
		// The listener fires only on changes, so the tab selected at start is coloured here.
		setTabColor(mTabHost);

		return rootView;
	
	}

	/** Set the color of the tab */
	public static void setTabColor(TabHost tabhost) {
		// All tabs are painted with the unselected colour first, then the current tab is painted
		// over; reversing these steps would leave every tab unselected.
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			tabhost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Common.tColor2[Common.mPhoneSetting.themeColorIndex]); // unselected
		}
		tabhost.getTabWidget()
				.getChildAt(tabhost.getCurrentTab())
				.setBackgroundColor(Common.tColor3[Common.mPhoneSetting.themeColorIndex]); // selected
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a FragmentActivity, or this cast throws.
		myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// clear the support library's child fragment manager so it is not reused after detach
		try {
			// If the support library has no field with this name, the reflection fails and the
			// wrapped exception crashes the detach.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	 /**
	  * Serves the two pages by position: 0 is the graph and 1 is the list.
	  */
	 public static class MySleepAdapter extends FragmentPagerAdapter {

		 public MySleepAdapter(FragmentManager fm) {
			 super(fm);
		 }



		 @Override
		    public Fragment getItem(int pos) {
		        
		        switch(pos)
		        {
		        
		        // These return the shared instances built in onCreateView; any position outside
		        // the two pages gives null.
		        case 0: return mSleepGraphFragment;
		        case 1: return mSleepListFragment;
		        default: return null;
		        }
		    }
	 

	     @Override
	     public int getCount() {
	         // This count must match the cases handled in getItem.
	         return 2;
	     }
	     	                 
	 }

}
