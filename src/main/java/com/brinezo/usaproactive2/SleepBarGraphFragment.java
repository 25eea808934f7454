/*
 * Inflates the sleep bar-graph layout and has SleepGraphFragment draw bars into it for the current
 * graph type.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

	public class SleepBarGraphFragment extends Fragment {

		/**
		 * Latest inflated view, kept static so other code can reach it.
		 */
		public static View mView;

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        View rootView = inflater.inflate(
	                R.layout.sleep_bar_graph, container, false);
	        mView = rootView;
	        SleepGraphFragment.drawBars( rootView, SleepGraphFragment.curGraphType , SleepGraphFragment.BAR_GRAPH);
	       return rootView;
	    }

	}
