package com.brinezo.usaproactive2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.brinezo.usaproactive2.cloud.CloudServer;
import com.brinezo.usaproactive2.host.Start;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Local storage and cloud backup (jobs C1, C2 and name setup's cloud choices), with the cloud server stand-in of Start. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

	private static final String TODAY = Common.dateFormat.format(new Date());

	/** A day of 4321 steps, as a band sync leaves it. */
	private static History day() {
		byte[] h = new byte[16];
		h[0] = (byte) (4321 & 0xff);
		h[1] = (byte) (4321 >> 8);
		return new History(TODAY, h);
	}

	private static MicroActivity slots() {
		short[] m = new short[144];
		m[12] = 77;
		return new MicroActivity(TODAY, m);
	}

	/** What a band sync hands on: the day and its slots, saved through the app's sync path. */
	private static void sync() {
		Common.history = new ArrayList<History>();
		Common.history.add(day());
		Common.saveHistoryDiff();
		Common.microActivity = new ArrayList<MicroActivity>();
		Common.microActivity.add(slots());
		Common.saveMicroActivityDiff();
	}

	/** Name setup from the pages, with cloud storage on over any network and kept in sync (storage mode 5). */
	private static void cloudOn(MainActivity activity) {
		activity.startNameSetup();
		Start.idle(500);
		if (!NameSetupFragment.cloudSW.isChecked()) NameSetupFragment.cloudSW.performClick();
		if (NameSetupFragment.wifiSW.isChecked()) NameSetupFragment.wifiSW.performClick();
		if (!NameSetupFragment.cloudSyncModeSW.isChecked()) NameSetupFragment.cloudSyncModeSW.performClick();
	}

	/** Types a user name into name setup and picks a choice of the user-change dialog. */
	private static void changeUser(String name, int choice) {
		NameSetupFragment.nameET.setText(name);
		NameSetupFragment.nameET.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Start.idle(100);
		System.out.println("name " + NameSetupFragment.nameET.getText() + " shown " + NameSetupFragment.nameET.isShown() + " " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		AlertDialog dialog = Start.showingDialog("Switching to another user");
		dialog.getListView().setItemChecked(choice, true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Runs the main thread until the app's cloud requests (on their own threads) have done. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Start.idle(50);
		}
		Thread.sleep(200);
		Start.idle(200);
	}

	private static String lidOf(String name) {
		return "";
	}

	private static String screen(MainActivity activity) {
		return Start.screenTexts(activity.getWindow().getDecorView());
	}

	@Test
	public void c1_savedDataIsThereAtTheNextStart() throws Exception {
		MainActivity first = Start.launch().get();
		Common.mSetting.height = 181;
		Common.saveSetting();
		Common.mPhoneSetting.userName = "Ann";
		LocalStorage.savePhoneSetting();
		sync();
		Start.idle(500);
		// the process ends; the next start reads what the phone kept
		Common.history = new ArrayList<History>();
		Common.microActivity = new ArrayList<MicroActivity>();
		MainActivity second = Start.launch().get();
		Start.idle(1000);
		System.out.println(screen(second));
		assertEquals(181, Common.mSetting.height);
		assertEquals("Ann", Common.mPhoneSetting.userName);
		assertEquals(1, Common.history.size());
		assertEquals(77, Common.microActivity.get(0).mData[12]);
		assertTrue(screen(second).contains("4,321") || screen(second).contains("4321"));
	}

	@Test
	public void c2_syncReachesTheServerAndAFreshPhoneRestoresIt() throws Exception {
		CloudServer cloud;
		MainActivity activity = Start.launch().get();
		cloud = Start.cloud;
		cloudOn(activity);
		changeUser("Bea", 1); // update cloud
		Start.idle(100);
		final String lid = Auth.lid;
		await(() -> !cloud.rows(Auth.lid, "setting").isEmpty());
		System.out.println("lid " + Auth.lid);
		Common.mSetting.weight = 66;
		Common.saveSetting();
		sync();
		await(() -> cloud.rows(Auth.lid, "activity").size() == 1 && cloud.rows(Auth.lid, "history").size() == 1);
		List<JsonObject> h = cloud.rows(Auth.lid, "history");
		System.out.println(h + " " + cloud.rows(Auth.lid, "setting"));
		assertEquals(TODAY, h.get(0).get("DATE").getAsString());
		assertEquals("66", cloud.rows(Auth.lid, "setting").get(0).get("WEIGHT").getAsString());

		// a fresh phone, the same user
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0).edit().clear().commit();
		Common.history = new ArrayList<History>();
		Common.microActivity = new ArrayList<MicroActivity>();
		MainActivity fresh = Start.launch().get();
		Start.idle(1000);
		cloudOn(fresh);
		changeUser("Bea", 0); // reload from cloud
		await(() -> Common.microActivity.size() == 1);
		((View) NameSetupFragment.doneTV.getParent()).performClick(); // Done: back to the pages
		Start.idle(1000);
		System.out.println(screen(fresh));
		assertTrue(screen(fresh).contains("4321"));
		assertEquals(66, Common.mSetting.weight);
		assertEquals(1, Common.history.size());
	}
}
