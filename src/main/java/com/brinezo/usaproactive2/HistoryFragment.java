/*
 * Builds the history screen: a two-page ViewPager holding the graph fragment and the list
 * fragment, plus a tab host whose week and month tabs hold the date pickers. Switching tabs moves
 * HistoryGraphFragment.curHistoryIndex to the newest entry of that period, converts the current
 * graph type between its week and month forms, and redraws the graph and the history list.
 * onAttach must run before onCreateView, because tab setup and indicator inflation use the
 * activity it stores. Tab colors come from Common's color arrays, indexed by the phone setting's
 * theme color index.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;

public class HistoryFragment extends Fragment {

    public static int index = 3;
    ViewPager mPager;
    MyHistoryAdapter mAdapter;
    /**
     * Static so the static adapter class can return them; both get new instances on every
     * onCreateView.
     */
    static Fragment mHistoryGraphFragment;
    static Fragment mHistoryListFragment;

    
    /**
     * Set in onAttach and needed in onCreateView for the tab host setup, the tab indicators and
     * the tab tag strings.
     */
    FragmentActivity myContext;
    public FragmentTabHost mTabHost;

    public View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tab_history, container, false);
		
		// These must be assigned before setAdapter, since the adapter hands out these fields
		// rather than creating pages.
		mHistoryGraphFragment = new HistoryGraphFragment();
        mHistoryListFragment = new HistoryListFragment();
        
        // The child fragment manager keeps the pages nested under this fragment rather than the
        // activity.
        mAdapter = new MyHistoryAdapter(getChildFragmentManager());
        mPager = (ViewPager) mView.findViewById(R.id.history_view_pager);
        mPager.setAdapter(mAdapter);

        mTabHost = (FragmentTabHost)mView.findViewById(android.R.id.tabhost);
        // Tab contents go into R.id.realtabcontent2, using the same child manager as the pager.
        mTabHost.setup(myContext, getChildFragmentManager(), R.id.realtabcontent2);

        View monthTabView = LayoutInflater.from(myContext).inflate(R.layout.tab_month, null, false);
        View weekTabView = LayoutInflater.from(myContext).inflate(R.layout.tab_week, null, false);

        // Week is added first, so tab 0 is week and tab 1 is month, which the switch in the tab
        // listener depends on.
        mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.WEEK)).setIndicator(weekTabView),
                HistoryDateWeekFragment.class, null);
        Log.d("-----Act2Fit------", "history fragment: added dummy tab");
        mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.MONTH)).setIndicator(monthTabView),
                HistoryDateMonthFragment.class, null);

        TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

        // Each indicator layout must contain a TextView tagged "title", or tb is null and
        // setTypeface throws.
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildTabViewAt(i);
            TextView tb = (TextView) v.findViewWithTag("title");
            tb.setTypeface(Common.fontr);
            tb.setTextColor(Common.tColor21[Common.mPhoneSetting.themeColorIndex]);

        }

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                setTabColor(mTabHost);
                // Tab positions, not tab ids, choose the branch, so the order in which the tabs
                // are added matters.
                switch(mTabHost.getCurrentTab()) {

                    case 0:
                        // Points at the last entry, the newest week; with an empty list the
                        // previous index is kept. A type already in week form matches no case
                        // below and is not redrawn.
                        if(Common.historyDateStringByWeek.size() > 0)
                            HistoryGraphFragment.curHistoryIndex = Common.historyDateStringByWeek.size()-1;

                        // switch a month graph type to its week counterpart
                        switch(HistoryGraphFragment.curGraphType) {
                            case HistoryGraphFragment.STEP_MONTH:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.STEP_WEEK;
                                HistoryGraphFragment.drawBars(HistoryGraphStepFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.DIST_MONTH:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.DIST_WEEK;
                                HistoryGraphFragment.drawBars(HistoryGraphStepFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.CALORIES_MONTH:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.CALORIES_WEEK;
                                HistoryGraphFragment.drawBars(HistoryGraphCalFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.FAT_MONTH:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.FAT_WEEK;
                                HistoryGraphFragment.drawBars(HistoryGraphCalFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.EXTIME_MONTH:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.EXTIME_WEEK;
                                HistoryGraphFragment.drawBars(HistoryGraphExtimeFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                        }

                        break;
                    case 1:
                        // Same as the week branch: the index moves to the newest month, and a type
                        // already in month form is left undrawn.
                        if(Common.historyDateStringByMonth.size() > 0) {

                            HistoryGraphFragment.curHistoryIndex = Common.historyDateStringByMonth.size()-1;
                        }



                        // switch a week graph type to its month counterpart
                        switch(HistoryGraphFragment.curGraphType) {
                            case HistoryGraphFragment.STEP_WEEK:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.STEP_MONTH;
                                HistoryGraphFragment.drawBars(HistoryGraphStepFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.DIST_WEEK:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.DIST_MONTH;
                                HistoryGraphFragment.drawBars(HistoryGraphStepFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.CALORIES_WEEK:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.CALORIES_MONTH;
                                HistoryGraphFragment.drawBars(HistoryGraphCalFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.FAT_WEEK:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.FAT_MONTH;
                                HistoryGraphFragment.drawBars(HistoryGraphCalFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                            case HistoryGraphFragment.EXTIME_WEEK:
                                HistoryGraphFragment.curGraphType = HistoryGraphFragment.EXTIME_MONTH;
                                HistoryGraphFragment.drawBars(HistoryGraphExtimeFragment.mView, HistoryGraphFragment.curGraphType);
                                HistoryListFragment.addHistoryRow();
                                break;
                        }
                        break;
                }
            }
        });

        // The listener was installed after the tabs were added, so the first tab's selection did
        // not run it; this colors the initial state.
        setTabColor(mTabHost);

        return mView;
    }

    /**
     * Paints every tab the unselected color, then overwrites the current tab with the selected
     * color; the theme index picks one entry from each color array.
     */
    public static void setTabColor(TabHost tabhost) {

        for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
        {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Common.tColor2[Common.mPhoneSetting.themeColorIndex]); // unselected
        }

        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Common.tColor3[Common.mPhoneSetting.themeColorIndex]); // selected
    }
    
    /**
     * Page 0 is the graph and page 1 is the list; getItem returns the shared static instances, and
     * null for any other index, which getCount of 2 never requests.
     */
    public static class MyHistoryAdapter extends FragmentPagerAdapter {
        public MyHistoryAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            switch (index) {
                case 0:
                    // GraphFragment activity
                    return mHistoryGraphFragment;
                case 1:
                    // ListFragment activity
                    return mHistoryListFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            // get item count - equal to number of tabs
            return 2;
        }

    }


    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not a FragmentActivity.
        myContext=(FragmentActivity) activity;
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Uses reflection to clear the support Fragment's private child manager after detach, so
        // the next getChildFragmentManager builds a new one. If the field is missing or not
        // accessible, detach fails with a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


}
