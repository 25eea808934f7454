/*
 * Serves the navigation drawer's list from the caller's list of NavDrawerItem. Count, item and id
 * come straight from that list and the position. getView reuses a recycled row when one is passed,
 * inflating drawer_list_item only when none is, and then fills in that item's icon and title.
 */
package com.brinezo.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinezo.slidingmenu.model.NavDrawerItem;
import com.brinezo.usaproactive2.R;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer (layout drawer_list_item): each item's icon and title.
 */
public class NavDrawerListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stored as given, not copied, so count and rows read the caller's list at each call.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not stay with its item when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With false, the parent only supplies layout params; the list view attaches the row
			// itself.
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

		NavDrawerItem item = navDrawerItems.get(position);
		// An icon of -1 means the array had no resource at that index.
		if (item.getIcon() != -1) imgIcon.setImageResource(item.getIcon());
		txtTitle.setText(item.getTitle());

		return convertView;
	}
}
