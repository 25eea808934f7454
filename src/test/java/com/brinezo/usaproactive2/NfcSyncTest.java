/*
 * NFC sync with tech 2 chosen: launchTech2 gives the phone the NFC feature, stores tech 2 in
 * PhoneSettingData the way an earlier run would, and starts the app. Each test hands the app a
 * StandInFM328DCard through card.discovered() as a new intent, the way a tapped tag arrives. A
 * readable card brings up a confirm dialog; once it is accepted, the days appear on the activity
 * and history pages and are saved under the "history" key. A locked or empty card brings up no
 * dialog, leaves the history as it was and shows "Invalid NFC data".
 */
package com.brinezo.usaproactive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.v4.view.ViewPager;

import com.brinezo.usaproactive2.host.Start;
import com.google.gson.Gson;
import com.melrevik.nfcEeprom.StandInFM328DCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * NFC sync (tech 2): the band's card presented to the app in front fills the day history.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcSyncTest {

	/** The app as it starts on a phone with NFC, tech 2 chosen on an earlier run. */
	private ActivityController<MainActivity> launchTech2() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		PhoneSetting ps = new PhoneSetting();
		ps.unsetAll();
		ps.tech = 2;
		app.getSharedPreferences("MyPREFERENCES", 0).edit().putString("PhoneSettingData", new Gson().toJson(ps)).commit();
		ActivityController<MainActivity> controller = Start.launch(false);
		Start.idle(1000);
		return controller;
	}

	private String screen(MainActivity activity) {
		return Start.screenTexts(activity.getWindow().getDecorView());
	}

	@Test
	public void cardDaysLoadIntoActivityAndHistoryPages() {
		ActivityController<MainActivity> controller = launchTech2();
		MainActivity activity = controller.get();
		// The started activity must be the one enabled on the NFC adapter, so that card intents
		// are delivered to it.
		assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
		StandInFM328DCard card = new StandInFM328DCard(new byte[] { 0x1D, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60 }, false);
		// Three days in a row; the last day's 8765 is expected on the activity page, and all three
		// counts on the history list.
		card.addDay(2025, 6, 10, 4321, 45, 7000);
		card.addDay(2025, 6, 11, 6543, 61, 7000);
		card.addDay(2025, 6, 12, 8765, 90, 7000);

		// Before anything is loaded, a dialog asks to confirm and names the number of days.
		controller.newIntent(card.discovered());
		Start.idle(500);
		AlertDialog ask = Start.showingDialog("Incoming NFC sync detected");
		assertNotNull(ask);
		assertTrue(Start.dialogText(ask), Start.dialogText(ask).contains("load the 3 days"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(500);

		assertTrue(MainActivity.syncTV.getText().toString().startsWith("Last sync on "));
		String activityPage = screen(activity);
		assertTrue(activityPage, activityPage.contains("8765") && activityPage.contains("1.50"));
		MainActivity.mTabHost.setCurrentTab(1);
		Start.idle(500);
		MainActivity.myViewPager.computeScroll(); // the frame that ends the page scroll, which Robolectric does not draw
		ViewPager graphAndList = Common.getHistoryFragment().mPager;
		// Page 1 of the history pager is the list; computeScroll ends its scroll so the list texts
		// are on screen.
		graphAndList.setCurrentItem(1);
		Start.idle(500);
		graphAndList.computeScroll();
		String historyPage = screen(activity);
		assertTrue(historyPage, historyPage.contains("4321") && historyPage.contains("6543") && historyPage.contains("8765"));
		// The days must also be in the saved JSON, not only in memory.
		String saved = activity.getSharedPreferences("MyPREFERENCES", 0).getString("history", "");
		assertTrue(saved, saved.contains("2025-06-10") && saved.contains("2025-06-12"));

		// Presented again, the same days replace themselves by date.
		int size = Common.history.size();
		controller.newIntent(card.discovered());
		Start.idle(500);
		Start.showingDialog("Incoming NFC sync detected").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(500);
		assertEquals(size, Common.history.size());
	}

	@Test
	public void unreadableCardLeavesHistoryAndShowsFailure() {
		ActivityController<MainActivity> controller = launchTech2();
		// A copy, so that any change to Common.history shows up in the compare.
		List<History> before = new ArrayList<>(Common.history);

		StandInFM328DCard locked = new StandInFM328DCard(new byte[] { 0x1D, 0x11, 0x21, 0x31, 0x41, 0x51, 0x61 }, true);
		locked.addDay(2025, 6, 10, 4321, 45, 7000);
		StandInFM328DCard blank = new StandInFM328DCard(new byte[] { 0x1D, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62 }, false);
		for (StandInFM328DCard card : new StandInFM328DCard[] { locked, blank }) {
			// Cleared on each pass, so the text checked is this card's result and not the previous
			// card's.
			MainActivity.setSyncText("");
			controller.newIntent(card.discovered());
			Start.idle(500);
			assertNull(Start.showingDialog("Incoming NFC sync detected"));
			assertEquals("Invalid NFC data", MainActivity.syncTV.getText().toString());
			assertEquals(before, Common.history);
		}
	}
}
