package com.brinezo.usaproactive2;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.melrevik.nfcEeprom.FM328DMTech;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * NFC sync (tech 2): foreground dispatch of the band's card (NfcA) to MainActivity while it
 * is in front. Without an NFC adapter every method does nothing. A discovered card's day records
 * are read through FM328DMTech and, once the user agrees, merged into Common.history by date.
 *
 * The day records on the card (FM328D EEPROM, 64-byte pages, numbers little-endian):
 * page 0, byte 0: the number of days n (0-255);
 * pages 1..n, one day each: [0-1] year, [2] month (1-12), [3] day of month, [4-6] steps,
 * [7-8] exercise time, [9-10] distance factor; the values History's card constructor takes.
 */
public class NFC {
	static final int COUNT_PAGE = 0;
	static final int FIRST_DAY_PAGE = 1;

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
		if (tag == null || Common.mPhoneSetting.tech != 2) return;
		final List<History> days = readDays(tag);
		if (days == null) {
			drawSyncText(Common.mActivity.getString(R.string.NFC_INVALID_NFC_DATA), "#FFFFFF", "#FF0000");
			return;
		}
		new AlertDialog.Builder(Common.mActivity)
				.setTitle(R.string.NFC_INCOMING_NFC_SYNC_DETECTED)
				.setMessage(Common.mActivity.getString(R.string.NFC_DO_YOU_WANT_TO_LOAD_, days.size()))
				.setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						loadDays(days);
					}
				})
				.setNegativeButton(R.string.DIALOG_CANCEL, null)
				.show();
	}

	/** The card's days as History records, or null when the card cannot be read or holds no valid days. */
	static List<History> readDays(Tag tag) {
		FM328DMTech card = FM328DMTech.get(tag);
		if (card == null) return null;
		List<History> days = new ArrayList<>();
		try {
			card.connect();
			int n = Common.b2i(card.readPage(COUNT_PAGE)[0]);
			for (int i = 0; i < n; i++) {
				byte[] d = card.readPage(FIRST_DAY_PAGE + i);
				String date = String.format(Locale.US, "%04d-%02d-%02d", le(d, 0, 2), le(d, 2, 1), le(d, 3, 1));
				if (!DateUtil.isDateValid(date)) return null;
				days.add(new History(date, le(d, 4, 3), 0, le(d, 7, 2), le(d, 9, 2)));
			}
			card.close();
		} catch (IOException e) {
			Common.printToast("NFC: " + e.getMessage());
			return null;
		}
		return days;
	}

	/** The little-endian number in b[from..from+len-1]. */
	private static int le(byte[] b, int from, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--) v = (v << 8) + Common.b2i(b[from + i]);
		return v;
	}

	/** Merges the days into the history by date and saves, refreshes and reports as the BLE sync does. */
	static void loadDays(List<History> days) {
		// preprocessHistData keeps the later of two records of a date: the card's
		Common.history.addAll(days);
		Common.preprocessHistData();
		Date now = Calendar.getInstance().getTime();
		Common.oldLastSyncTime = Common.mSetting.lastSyncTime;
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Common.mSetting.lastSyncTime = utc.format(now);
		Common.saveSetting();
		Common.saveHistoryDiff();
		Common.updateHistoryGraphics();
		SimpleDateFormat df = new SimpleDateFormat(Common.mSetting.hr24 == -128 ? "HH:mm dd/MM" : "hh:mm aa dd/MM", Locale.US);
		drawSyncText(Common.mActivity.getString(R.string.B_LAST_SYNC_ON_) + df.format(now), "#000000", "#00FF00");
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
