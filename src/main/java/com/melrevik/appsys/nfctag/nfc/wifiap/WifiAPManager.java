package com.melrevik.appsys.nfctag.nfc.wifiap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.melrevik.appsys.nfctag.nfc.base.Const;

import java.lang.reflect.Method;

/**
 * Starts the portable hotspot through WifiManager.setWifiApEnabled, which platforms up to Android 7
 * offer to apps. Where the platform has no such call, it tells the user to start the hotspot in the
 * system settings with the tag's name, password and security.
 */
public class WifiAPManager {
	private static final String TAG = "WifiAPManager";

	private Context context;
	private WifiManager wifiManager;

	public WifiAPManager(Context context) {
		this.context = context;
		this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean startWifiAP(String ssid, String pwd, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		if (type == Const.WIFI_ENCRYPT_TYPE_NONE) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = pwd;
		}
		try {
			Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			// the hotspot and the Wi-Fi client cannot run together
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
			return (Boolean) setWifiApEnabled.invoke(wifiManager, config, true);
		} catch (Exception e) {
			Log.w(TAG, "setWifiApEnabled: " + e);
			Toast.makeText(context, "This Android version does not let apps start a hotspot. Start it in Settings > Hotspot with name "
					+ ssid + ", password " + pwd + ", security " + WifiAPInfo.typeName(type), Toast.LENGTH_LONG).show();
			return false;
		}
	}
}
