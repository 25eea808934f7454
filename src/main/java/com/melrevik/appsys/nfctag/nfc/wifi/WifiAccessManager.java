/*
 * Joins a Wi-Fi network from stored credentials. init stores ssid, password and type, then
 * connectToWifi either joins at once or switches Wi-Fi on and waits for the enabled broadcast
 * before joining. The shared flags wasEnabled and registered let backToPreviousState and
 * unregisterReceiver undo only what connectToWifi did. setHandler must come before connectToWifi
 * for the timeout to be posted.
 */
package com.melrevik.appsys.nfctag.nfc.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.IShowUITips;

/**
 * Joins the Wi-Fi network read from a tag. When Wi-Fi is off it is turned on first; if it is not
 * on within Const.WIFI_TIMEOUT_INTERVAL the handler gets Const.MSG_WIFI_TIMEOUT, and the caller
 * then unregisters the receiver and puts Wi-Fi back as it was.
 */
public class WifiAccessManager {
	private static final String TAG = "WifiAccessManager";

	private Context context;
	private IShowUITips uiService;
	private WifiManager wifiManager;
	private Handler handler;
	private String ssid;
	private String password;
	private int type;
	/**
	 * Starts true, so backToPreviousState called before connectToWifi leaves Wi-Fi on.
	 */
	private boolean wasEnabled = true;
	private boolean registered = false;

	public WifiAccessManager(Context context, IShowUITips uiService) {
		this.context = context;
		this.uiService = uiService;
		this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean init(String ssid, String password, int type) {
		this.ssid = ssid;
		this.password = password;
		this.type = type;
		// The values are stored even when this returns false; connectToWifi checks ssid only for
		// null.
		return ssid != null && ssid.length() > 0;
	}

	public boolean connectToWifi() {
		if (wifiManager == null || ssid == null) {
			return false;
		}
		wasEnabled = wifiManager.isWifiEnabled();
		if (wasEnabled) {
			return connect();
		}
		// The receiver is registered before Wi-Fi is switched on, so the enabled broadcast cannot
		// arrive unheard.
		context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		registered = true;
		if (handler != null) {
			handler.sendEmptyMessageDelayed(Const.MSG_WIFI_TIMEOUT, Const.WIFI_TIMEOUT_INTERVAL);
		}
		// This tells only whether the switch-on request was taken; the join itself happens later
		// in the receiver.
		return wifiManager.setWifiEnabled(true);
	}

	private boolean connect() {
		WifiConfiguration config = new WifiConfiguration();
		// Quotes mark the SSID and keys as text rather than hex.
		config.SSID = "\"" + ssid + "\"";
		if (type == Const.WIFI_ENCRYPT_TYPE_WPA) {
			config.preSharedKey = "\"" + password + "\"";
		} else if (type == Const.WIFI_ENCRYPT_TYPE_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = wifiManager.addNetwork(config);
		Log.d(TAG, "addNetwork(" + ssid + ") = " + netId);
		// A negative netId means addNetwork failed, so enableNetwork is skipped; true asks the
		// system to disable other networks.
		boolean ok = netId >= 0 && wifiManager.enableNetwork(netId, true);
		uiService.showTips(ok ? "Joining Wi-Fi " + ssid : "Can not join Wi-Fi " + ssid);
		return ok;
	}

	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED) {
				if (handler != null) {
					handler.removeMessages(Const.MSG_WIFI_TIMEOUT);
				}
				// Unregistering first keeps later state broadcasts from starting a second join.
				unregisterReceiver();
				connect();
			}
		}
	};

	public void unregisterReceiver() {
		if (registered) {
			context.unregisterReceiver(wifiStateReceiver);
			registered = false;
		}
	}

	public void backToPreviousState() {
		if (!wasEnabled) {
			// Wi-Fi is switched off only when connectToWifi found it off.
			wifiManager.setWifiEnabled(false);
		}
	}
}
