/*
 * Hosts the weight page: a title, a date line and a tab host with a result tab
 * (WeightResultFragment) and a chart tab (WeightChartFragment). It builds the shared list
 * Common.weight, either from Common.history records or from random sample values one day apart,
 * sorts it by date and points the static curIndex at the newest entry. curIndex, dateTV and
 * Common.weight are static so WeightResultFragment can step through entries and resetWeightData
 * can rebuild the page from outside. A long press on the date area rebuilds the list with a
 * different day count.
 */
package com.brinezo.usaproactive2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Weight fragment page tab holder
 */
public class WeightFragment extends Fragment {
	public static final int index = 1;

	public View mView;
	FragmentTabHost mTabHost;
	FragmentActivity myContext;
	TextView titleTV;
	static TextView dateTV;
	/**
	 * Position in Common.weight of the entry being shown; WeightResultFragment's drag handler
	 * moves it. It is -1 when the list is empty.
	 */
	static int curIndex; 

	ScaleGestureDetector scaleDetector;

	void WeightFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The list is rebuilt whenever the view is created, so a previous drag position is lost.
		Common.weight = new ArrayList<Weight>();
		genSampleWeightData(Common.history.size());
		// The newest entry is the last one after sorting.
		curIndex = Common.weight.size() - 1;

		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.tab_weight, container, false);
		mTabHost = (FragmentTabHost) mView.findViewById(android.R.id.tabhost);

		dateTV = (TextView) mView.findViewById(R.id.weightdatetv);

		titleTV = (TextView) mView.findViewById(R.id.weighttitletv);
		titleTV.setText(R.string.WT_WEIGHT);
		// setTabHost uses myContext, which onAttach sets before onCreateView runs.
		setTabHost();

		titleTV.setTypeface(Common.fontl);
		titleTV.setTextSize(25f);
		titleTV.setTextColor(Color.parseColor("#FFFFFF"));
		dateTV.setTypeface(Common.fontr);
		dateTV.setTextSize(17f);
		dateTV.setTextColor(Color.parseColor("#FFFFFF"));

		// setDate returns without touching dateTV when the list is empty.
		setDate(curIndex);
		setHandlers();

		mView.setBackgroundResource(R.drawable.usapro_background2);
		((LinearLayout)titleTV.getParent()).setBackgroundResource(R.drawable.weight_result_bar);

		return mView;
	}

	void setHandlers() {
		((LinearLayout) dateTV.getParent().getParent()).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// long press regenerates the sample data
				Common.printToast("Long pressed.");

				// Example: with 7 history records and a 7-entry list it asks for 100 days, which
				// takes the random branch unless the history also has 100; with any other list
				// size it goes back to 7.
				resetWeightData(Common.weight.size() == Common.history.size() ? 100 : Common.history.size());
				return true;

			}

		});
	}

	/**
	 * Rebuilds the list (days as genSampleWeightData takes it), then shows its newest entry in
	 * the date, the result views and the chart. Common.updateHistoryGraphics calls it with the
	 * history's size after the history changed.
	 */
	static void resetWeightData(int days) {
		Common.weight = new ArrayList<Weight>();
		genSampleWeightData(days);
		curIndex = Common.weight.size() - 1;
		setDate(curIndex);
		// Guards the get, because genSampleWeightData can leave the list empty.
		if (Common.weight.size() != 0) {
			WeightResultFragment.setAllResult(Common.weight.get(Common.weight.size() - 1));
		}
		WeightChartFragment.resetGraph();
	}

	@Override
	public void onAttach(Activity activity) {
		myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Sets the support Fragment's private mChildFragmentManager to null by reflection; a
		// missing field or denied access is rethrown unchecked.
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

	void setTabHost() {
		// The child fragment manager makes the tab fragments children of this one, shown in
		// R.id.realtabcontentweight.
		mTabHost.setup(myContext, getChildFragmentManager(), R.id.realtabcontentweight);

		LayoutInflater layoutInflater = LayoutInflater.from(myContext);

		View resultTabV = layoutInflater.inflate(R.layout.tab_icon_weight_result, null, false);
		
		View chartTabV = LayoutInflater.from(myContext).inflate(R.layout.tab_icon_weight_chart, null, false);
		mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.WT_RESULT)).setIndicator(resultTabV), WeightResultFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.WT_CHART)).setIndicator(chartTabV), WeightChartFragment.class, null);

		TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
		for (int i = 0; i < tw.getChildCount(); i++) {
			View v = tw.getChildTabViewAt(i);
			// Each indicator layout must contain a TextView tagged "tv", or tv is null here.
			TextView tv = (TextView) v.findViewWithTag("tv");
			tv.setTypeface(Common.fontr);
			tv.setTextSize(15f);
			tv.setTextColor(Color.parseColor("#9B3E75"));
		} // end for i
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Recolors on each switch so that only the current tab has the selected color.
				setTabColor();
				mTabHost.getCurrentTab();
			}
		});

		setTabColor();
	}

	public void setTabColor() {
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			// All tabs get the unselected color first, then the current tab's color is
			// overwritten.
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FAF5B6")); // unselected tab color
		}
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#EBDF5C")); // selected tab color
	}

	public static void setDate(int index) {
		if (Common.weight.size() == 0) {
			return;
		}
		// The text is the entry's date followed by the current clock time as hh:mma, not a time
		// stored with the entry.
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mma", Locale.US);
		String str = Common.weight.get(index).date + " " + timeFormat.format(Calendar.getInstance().getTime());

		dateTV.setText(str);
	}

	// set up the weight list
	static void genSampleWeightData(int days) {
		// weight
		float BmiF;
		float wtrF;
		float fatF;
		float boneF;
		float kgF;

		// Ranges from Math.random: kg 45 to 50, BMI 14 to 16, water 60 to 65, fat and bone 10 to
		// 15, each upper bound excluded.
		kgF = (float) (Math.random() * 5 + 45);
		BmiF = (float) (Math.random() * 2 + 14);
		wtrF = (float) (Math.random() * 5 + 60);
		fatF = (float) (Math.random() * 5 + 10);
		boneF = (float) (Math.random() * 5 + 10);

		// When isNoneUnset() is false the list stays as the callers left it (empty) and is not
		// sorted.
		if (!Common.mSetting.isNoneUnset()) {
			return;
		}

		// History mode copies each record's date, weight and BMI; water, fat and bone are the same
		// random draw for every entry.
		if (days == Common.history.size()) {
			for (int i = 0; i < days; i++) {
				Common.weight.add(new Weight(Common.history.get(i).date, Common.history.get(i).getWeight(), Common.history.get(i).getBMI(), wtrF, fatF, boneF));
			}
			// With no weight set, more than two entries make the last slot hold the same object as
			// the one before it. Otherwise a random entry dated today replaces the only entry or
			// is appended: 0 entries become 1, and 2 become 3.
			if (Common.mSetting.weight == -1) {
				if (days > 2) {
					Common.weight.set(days - 1, Common.weight.get(days - 2));
				} else { 
					kgF = (float) (Math.random() * 5 + 45);
					BmiF = (float) (Math.random() * 2 + 14);
					wtrF = (float) (Math.random() * 5 + 60);
					fatF = (float) (Math.random() * 5 + 10);
					boneF = (float) (Math.random() * 5 + 10);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date date = Calendar.getInstance().getTime();
					if (Common.weight.size() == 1) {
						Common.weight.set(0, new Weight(dateFormat.format(date), kgF, BmiF, wtrF, fatF, boneF));
					} else {
						Common.weight.add(new Weight(dateFormat.format(date), kgF, BmiF, wtrF, fatF, boneF));
					}
				}
			}
		} else { // random sample data, one entry per day going backwards
			// The first entry uses the values drawn above with today's date; each later one gets a
			// fresh draw one day earlier. Example: 3 days gives today, yesterday and the day
			// before, which the sort then puts oldest first.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = Calendar.getInstance().getTime();
			for (int i = 0; i < days; ++i) {
				Common.weight.add(new Weight(dateFormat.format(date), kgF, BmiF, wtrF, fatF, boneF));

				kgF = (float) (Math.random() * 5 + 45);
				BmiF = (float) (Math.random() * 2 + 14);
				wtrF = (float) (Math.random() * 5 + 60);
				fatF = (float) (Math.random() * 5 + 10);
				boneF = (float) (Math.random() * 5 + 10);
				date = DateUtil.addDays(date, -1);
			}
		}

		// Sorting makes the last index the newest date, which curIndex and the result views rely
		// on.
		sortWeight();
	}

	// sort the weight list by date
	static void sortWeight() {

		Collections.sort(Common.weight, new Comparator<Weight>() {
			@Override
			public int compare(Weight o1, Weight o2) {

				// A date that fails to parse is printed and left null, and compareTo on a null
				// date throws NullPointerException.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				java.util.Date dt1 = null, dt2 = null;
				try {
					dt1 = sdf.parse(o1.date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					dt2 = sdf.parse(o2.date);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				return dt1.compareTo(dt2);
			}
		});
	}
}
