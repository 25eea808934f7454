package com.melrevik.appsys.nfctag.util;

import java.util.regex.Pattern;

/**
 * Checks of the values typed into the tag forms.
 */
public class RegExpValidator {
	private static final Pattern BLUETOOTH_MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

	/**
	 * @return true when the text is a Bluetooth address written XX:XX:XX:XX:XX:XX in hex digits
	 */
	public static boolean isBluetoothMac(String str) {
		return str != null && BLUETOOTH_MAC.matcher(str.trim()).matches();
	}
}
