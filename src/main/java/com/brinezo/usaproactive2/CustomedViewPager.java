package com.brinezo.usaproactive2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main pager of MainActivity (layout id pager). It pages and swipes as a plain ViewPager.
 */
public class CustomedViewPager extends ViewPager {

	public CustomedViewPager(Context context) {
		super(context);
	}

	public CustomedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
