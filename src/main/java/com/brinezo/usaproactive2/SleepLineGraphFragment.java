/*
 * Inflates the line-graph layout, publishes it through mView so SleepGraphFragment.updateGraph can
 * redraw it, and draws it once immediately using the shared type and selected index.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SleepLineGraphFragment extends Fragment 
{
	public static View mView=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sleep_line_graph, container, false);
		mView = view;
		SleepGraphFragment.drawBars(view,SleepGraphFragment.curGraphType,SleepGraphFragment.LINE_GRAPH);
		
		return view;
	}

}
