/*
 * Inflates the calorie graph, stores it in static mView so the pickers and tab switches can redraw
 * it there, and draws the current graph type once at creation.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HistoryGraphCalFragment extends Fragment {
    public static View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.history_graph_calories, container, false);
        Log.d("-----Act2Fit-----", "History Graph Cal");
        this.mView = mView;

        HistoryGraphFragment.drawBars(mView, HistoryGraphFragment.curGraphType);
        return mView;
    }

}
