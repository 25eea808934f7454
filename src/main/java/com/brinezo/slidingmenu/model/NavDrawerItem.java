package com.brinezo.slidingmenu.model;

/**
 * One row of the navigation drawer: a title and an icon resource (-1 for none).
 */
public class NavDrawerItem {
	private String title;
	private int icon;

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
