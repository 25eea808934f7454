package com.brinezo.usaproactive2;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

/**
 * NFC sync (tech 2): foreground dispatch of the band's card (NfcA) to MainActivity while it
 * is in front. Without an NFC adapter every method does nothing.
 */
public class NFC {
	private static NfcAdapter nfcAdapter;
	private static PendingIntent pendingIntent;
	private static IntentFilter[] filters;
	private static String[][] techLists;
	private static boolean dispatching;

	public static void initNFC() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(Common.mActivity);
		if (nfcAdapter == null) {
			Common.printToast("NFC: no adapter");
			return;
		}
		Intent intent = new Intent(Common.mActivity, Common.mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(Common.mActivity, 0, intent, PendingIntent.FLAG_MUTABLE);
		filters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
		techLists = new String[][] {{NfcA.class.getName()}};
		if (Common.isInFront) onResumeNFC();
	}

	public static void onResumeNFC() {
		if (nfcAdapter == null) initNFC();
		if (nfcAdapter == null || dispatching) return;
		nfcAdapter.enableForegroundDispatch(Common.mActivity, pendingIntent, filters, techLists);
		dispatching = true;
	}

	/** Called on every pause, with or without NFC started. */
	public static void onPauseNFC() {
		if (nfcAdapter == null || !dispatching) return;
		nfcAdapter.disableForegroundDispatch(Common.mActivity);
		dispatching = false;
	}

	/** Called on every new intent: only a discovered tag while NFC is started is taken. */
	public static void onNewIntentNFC(Intent intent) {
		if (nfcAdapter == null || intent == null) return;
		String action = intent.getAction();
		if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) return;
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) return;
		Common.printToast("NFC: tag " + tag);
	}

	public static void stopNFC() {
		onPauseNFC();
		nfcAdapter = null;
		pendingIntent = null;
		filters = null;
		techLists = null;
	}

	/** The sync text of the action bar, in textColor on bgColor ("#RRGGBB"). */
	public static void drawSyncText(final String text, final String textColor, final String bgColor) {
		Common.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.setSyncTextBgColor(bgColor);
				MainActivity.setSyncTextColor(textColor);
				MainActivity.setSyncText(text);
			}
		});
	}
}
