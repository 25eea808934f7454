/*
 * Lists the two app actions, each with an int code: START is 0 and STOP is 1. The lookups return
 * null when nothing matches; the name lookup ignores case, so "start" gives START, and a null name
 * gives null.
 */
package com.melrevik.appsys.nfctag.nfc.app;

/**
 *<p>java类名称：EnumAppsAction</p>
 *<p>java类简述：应用程序动作</p>
 *
 */
public enum EnumAppsAction {
	START(0),
	STOP(1)
	;
	private int value;
	private EnumAppsAction(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	public static EnumAppsAction getEnumAppsAction(int value) {
		EnumAppsAction items[] = values();
		for (EnumAppsAction item : items) {
			if (item.getValue() == value)
				return item;
		}
		return null;
	}
	public static EnumAppsAction getEnumAppsAction(String actionName) {
		if (actionName == null)
			return null;

		EnumAppsAction items[] = values();
		for (EnumAppsAction item : items) {
			if (actionName.equalsIgnoreCase(item.name()))
				return item;
		}

		return null;
	}
}
