/*
 * Robolectric tests that drive the app's storage through its own screens and static Common state,
 * against the local cloud server that Start provides. The helpers build each case: sync writes one
 * day through the app's diff-save path, cloudOn turns cloud storage on in name setup, pick and
 * changeUser answer the user-change dialog, and await keeps the main looper running while cloud
 * requests finish on other threads. The tests then read rows from Start.cloud.rows(lid, table), or
 * start again through restart to see what the phone kept in the "MyPREFERENCES" SharedPreferences.
 * A lid from Auth has to be in hand before server rows can be looked up under it.
 */
package com.brinezo.usaproactive2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.brinezo.usaproactive2.cloud.CloudServer;
import com.brinezo.usaproactive2.band.StandInBand;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brinezo.usaproactive2.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Local storage and cloud backup (with name setup's cloud choices) against Start's cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

	/**
	 * Formatted with the app's own Common.dateFormat, so these strings compare equal to the DATE
	 * values the app stores and the server returns.
	 */
	private static final String TODAY = Common.dateFormat.format(new Date());
	private static final String TOMORROW = Common.dateFormat.format(DateUtil.addDays(new Date(), 1));

	/** What a band sync hands on (a day of 4321 steps and its 10-minute slots), through the app's sync path. */
	private static void sync() {
		byte[] h = new byte[16];
		// 4321 is 0x10E1, split low byte first: h[0] gets 0xE1 and h[1] gets 0x10; the later
		// screen checks look for 4321.
		h[0] = (byte) (4321 & 0xff);
		h[1] = (byte) (4321 >> 8);
		// 144 slots of 10 minutes cover 24 hours, so slot 12 is 02:00 to 02:10.
		short[] m = new short[144];
		m[12] = 77;
		// The lists are replaced, not appended to, so each call leaves exactly one day before the
		// diff saves store it and, in cloud mode, send it.
		Common.history = new ArrayList<History>();
		Common.history.add(new History(TODAY, h));
		Common.saveHistoryDiff();
		Common.microActivity = new ArrayList<MicroActivity>();
		Common.microActivity.add(new MicroActivity(TODAY, m));
		Common.saveMicroActivityDiff();
	}

	/** Name setup from the pages, cloud storage on over any network, kept in sync (storage mode 5). */
	private static void cloudOn(MainActivity activity) {
		activity.startNameSetup();
		Start.idle(500);
		// performClick toggles, so each switch is clicked only when it is not already in the
		// wanted state; this keeps cloudOn correct when name setup reopens with earlier choices.
		if (!NameSetupFragment.cloudSW.isChecked()) NameSetupFragment.cloudSW.performClick();
		if (NameSetupFragment.wifiSW.isChecked()) NameSetupFragment.wifiSW.performClick();
		if (!NameSetupFragment.cloudSyncModeSW.isChecked()) NameSetupFragment.cloudSyncModeSW.performClick();
		assertEquals(5, Common.mPhoneSetting.storageMode);
	}

	/** Types a user name in name setup and picks a choice of the user-change dialog: 0 reload, 1 update cloud, 2 new user. */
	private static void pick(String name, int choice) {
		NameSetupFragment.nameET.setText(name);
		// Enter submits the name, which brings up the user-change dialog; the idle lets it show
		// before it is looked up.
		NameSetupFragment.nameET.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Start.idle(100);
		AlertDialog dialog = Start.showingDialog("Switching to another user");
		// Checking the list item picks the choice, and the positive button applies it.
		dialog.getListView().setItemChecked(choice, true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The same, until the server's lid for the new user is in hand. */
	private static void changeUser(String name, int choice) throws InterruptedException {
		String oldLid = Common.mPhoneSetting.lid;
		pick(name, choice);
		// If the lid never changes, await simply runs out after its rounds and the test's own
		// asserts report the failure.
		await(() -> !oldLid.equals(Common.mPhoneSetting.lid));
	}

	/** Runs the main thread while the app's cloud requests (on their own threads) are under way. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms sleep plus 50 ms of main-thread work, about 20 seconds; a
		// timeout does not fail here.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Start.idle(50);
		}
		// The extra pause lets callbacks that were posted after the condition turned true run
		// before the asserts.
		Thread.sleep(300);
		Start.idle(300);
	}

	private static String screen(MainActivity activity) {
		return Start.screenTexts(activity.getWindow().getDecorView());
	}

	/** A phone that picked its band earlier (the band is out of range now). */
	private static void bandPickedEarlier() {
		PhoneSetting ps = new PhoneSetting();
		ps.unsetAll();
		ps.tech = 1;
		ps.macAddress = StandInBand.ADDRESS;
		// commit writes synchronously, so the next launch reads this setting.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0).edit()
				.putString("PhoneSettingData", new Gson().toJson(ps)).commit();
	}

	/** A phone with cloud storage on whose synced day has reached the server; gives its lid. */
	private static String syncedToTheCloud() throws InterruptedException {
		bandPickedEarlier();
		cloudOn(Start.launch(false).get());
		sync();
		// Read after cloudOn, once cloud storage is on, so the rows can be looked up under this
		// lid.
		String lid = Auth.lid;
		await(() -> has(Start.cloud.rows(lid, "history"), TODAY) && has(Start.cloud.rows(lid, "activity"), TODAY));
		return lid;
	}

	private static boolean has(List<JsonObject> rows, String date) {
		return rows.stream().anyMatch(r -> r.get("DATE").getAsString().equals(date));
	}

	/** A new process: the next start has only what the phone kept. */
	private static MainActivity restart() {
		return restart(false);
	}

	/** The same with the band in range or not. */
	private static MainActivity restart(boolean bandInRange) {
		// Clearing the in-memory lists first means that whatever the next start shows must have
		// come from storage.
		Common.history = new ArrayList<History>();
		Common.microActivity = new ArrayList<MicroActivity>();
		return Start.launch(bandInRange).get();
	}

	@Test
	public void localDataIsThereAtTheNextStart() throws Exception {
		Start.launch(false);
		Common.mSetting.height = 181;
		Common.saveSetting();
		Common.mPhoneSetting.userName = "Ann";
		LocalStorage.savePhoneSetting();
		sync();
		MainActivity second = restart();
		// Gives the start-up loads time to run before the values are checked.
		Start.idle(1000);
		assertEquals(181, Common.mSetting.height);
		assertEquals("Ann", Common.mPhoneSetting.userName);
		assertEquals(TODAY, Common.history.get(0).date);
		assertEquals(77, Common.microActivity.get(0).mData[12]);
		assertTrue(screen(second).contains("4321"));
	}

	@Test
	public void aStoredDayWithoutADateIsDroppedAtTheNextStart() throws Exception {
		Start.launch(false);
		sync();
		// A day with a null date is stored next to the real one; after the restart only the dated
		// day remains.
		Common.history.add(new History(null, new byte[16]));
		LocalStorage.saveHistory();
		MainActivity next = restart();
		Start.idle(1000);
		assertEquals(1, Common.history.size());
		assertTrue(screen(next).contains("4321"));
	}

	@Test
	public void syncReachesTheServerAndAFreshPhoneWithTheSyncedBandRestoresIt() throws Exception {
		MainActivity activity = Start.launch().get();
		Start.idle(6000);
		CloudServer cloud = Start.cloud;
		cloudOn(activity);
		// Choice 1 copies the phone's local data to the cloud under the lid for Bea.
		changeUser("Bea", 1); // update cloud
		String lid = Auth.lid;
		Common.mSetting.weight = 66;
		Common.saveSetting();
		sync();
		// WEIGHT comes back from the server as a string, so it is compared with "66".
		await(() -> cloud.rows(lid, "activity").stream().anyMatch(a -> a.get("DATE").getAsString().equals(TODAY))
				&& cloud.rows(lid, "setting").get(0).get("WEIGHT").getAsString().equals("66"));
		assertTrue(cloud.rows(lid, "history").stream().anyMatch(h -> h.get("DATE").getAsString().equals(TODAY)));
		assertEquals("66", cloud.rows(lid, "setting").get(0).get("WEIGHT").getAsString());

		// A fresh phone with the same band: the band syncs first and saves the phone's unset setting.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0).edit().clear().commit();
		// With the stored preferences cleared, this start is a new phone; the band in range syncs
		// its own days, and the assert checks that every day the band holds arrived.
		MainActivity fresh = restart(true);
		Start.idle(6000);
		assertEquals(Start.band.days.size(), Common.history.size());
		cloudOn(fresh);
		// Choice 0 loads Bea's records from the cloud; slot 12 holding 77 can only have come from
		// the first phone's upload.
		changeUser("Bea", 0); // reload from cloud
		await(() -> Common.microActivity.stream().anyMatch(a -> a.date.equals(TODAY) && a.mData[12] == 77));
		((View) NameSetupFragment.doneTV.getParent()).performClick();
		Start.idle(1000);
		assertEquals(lid, Auth.lid);
		assertEquals(66, Common.mSetting.weight);
		// The fresh phone's unset setting must not have replaced the cloud's weight of 66.
		assertEquals("66", cloud.rows(lid, "setting").get(0).get("WEIGHT").getAsString());
		assertTrue(screen(fresh).contains("4321"));
	}

	@Test
	public void startAsNewUserDeletesTheUsersCloudRecords() throws Exception {
		bandPickedEarlier();
		cloudOn(Start.launch(false).get());
		CloudServer cloud = Start.cloud;
		sync();
		// The lid the phone has before any user name is typed in.
		String guest = Auth.lid;
		await(() -> cloud.rows(guest, "history").size() == 1 && cloud.rows(guest, "activity").size() == 1);
		changeUser("Cid", 1); // update cloud: Cid's copy
		String cid = Auth.lid;
		await(() -> cloud.rows(cid, "activity").size() == 1);
		// Choice 2 returns to the guest lid and clears its history and activity rows, while its
		// setting row and Cid's copy stay.
		changeUser("Guest", 2); // start as new user
		await(() -> cloud.rows(guest, "history").isEmpty() && cloud.rows(guest, "activity").isEmpty());
		assertEquals(guest, Auth.lid);
		assertTrue(cloud.rows(guest, "history").isEmpty());
		assertTrue(cloud.rows(guest, "activity").isEmpty());
		assertEquals(1, cloud.rows(guest, "setting").size());
		assertEquals(1, cloud.rows(cid, "history").size());
		assertTrue(Common.history.isEmpty());
	}

	@Test
	public void purgeDeletesOnlyTheDaysAfterToday() throws Exception {
		String lid = syncedToTheCloud();
		// TOMORROW is stored directly through mCloudStorage, bypassing the sync path, so the
		// server holds a future-dated day.
		Common.history.add(new History(TOMORROW, new byte[16]));
		Common.mCloudStorage.saveHistory();
		Common.microActivity.add(new MicroActivity(TOMORROW, new short[144]));
		Common.mCloudStorage.saveMicroActivity();
		await(() -> has(Start.cloud.rows(lid, "history"), TOMORROW) && has(Start.cloud.rows(lid, "activity"), TOMORROW));
		Common.mCloudStorage.purgeInvalidDate();
		await(() -> !has(Start.cloud.rows(lid, "history"), TOMORROW) && !has(Start.cloud.rows(lid, "activity"), TOMORROW));
		// The extra wait checks that the purge does not go on to delete today's rows late.
		Thread.sleep(500);
		assertTrue(has(Start.cloud.rows(lid, "history"), TODAY));
		assertTrue(has(Start.cloud.rows(lid, "activity"), TODAY));
	}

	@Test
	public void aLoadUnderWayKeepsItsAnswerWhenASaveStarts() throws Exception {
		syncedToTheCloud();
		Common.history = new ArrayList<History>();
		boolean[] loaded = {false};
		synchronized (Start.cloud) { // the server answers under this lock: it answers the load late
			Common.mCloudStorage.loadHistory(() -> loaded[0] = true);
			Thread.sleep(500);
			// The save starts while the load's answer is still held back, which is the overlap
			// this test checks.
			Common.mCloudStorage.saveHistoryFrom(TODAY);
		}
		await(() -> loaded[0]);
		// The load's answer must still reach the history list after the save has run.
		assertTrue(Common.history.stream().anyMatch(h -> TODAY.equals(h.date)));
	}

	@Test
	public void thePeriodicLoadGivesAPhoneThatNeverSavedItsSettingTheCloudsOne() throws Exception {
		String lid = syncedToTheCloud();
		Common.mSetting.weight = 66;
		Common.saveSetting();
		await(() -> Start.cloud.rows(lid, "setting").stream().anyMatch(r -> r.get("WEIGHT").getAsString().equals("66")));
		Common.mSetting = new Setting();
		// unsetAll makes this a setting that was never saved on this phone; the periodic load
		// should fill it from the cloud.
		Common.mSetting.unsetAll();
		Common.loadSetting(null);
		await(() -> Common.mSetting.weight == 66);
		assertEquals(66, Common.mSetting.weight);
	}

	@Test
	public void serverDownIsToldAndLocalDataStays() throws Exception {
		// Port 0 takes any free port; starting and stopping the server leaves a URL with nothing
		// listening on it.
		CloudServer down = new CloudServer(0);
		String url = down.getUrl();
		down.start();
		down.stop();
		MainActivity activity = Start.launch(false).get();
		cloudOn(activity);
		// Set after cloudOn, so the uploads that sync starts go to the dead server.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0).edit().putString("cloudURL", url).commit();
		sync();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cloud: IOException"));
		// pick is used, not changeUser, because no new lid ever arrives.
		pick("Dee", 2); // start as new user: with no lid from the server, nothing is cleared
		Thread.sleep(500);
		Start.idle(500);
		assertEquals(1, Common.history.size());
		MainActivity next = restart();
		Start.idle(1000);
		assertEquals(TODAY, Common.history.get(0).date);
		assertTrue(screen(next).contains("4321"));
	}

	@Test
	public void authGivesOneLidPerBandAndUserAndKeepsAccountRecords() throws Exception {
		Start.launch(false);
		String[] lids = new String[3];
		// The first two entries are the same band address written two ways, so they must share a
		// lid; the third is another user on that band.
		String[][] asked = {{"AABBCCDDEEFF", "Eve"}, {"0xaabbccddeeff", "Eve"}, {"AABBCCDDEEFF", "Fay"}};
		for (int i = 0; i < 3; i++) {
			// Cleared before each request so that await waits for this request's answer and not
			// for the lid left over from the last one.
			Auth.lid = null;
			Auth.mAuth.getLid(asked[i][0], asked[i][1], null);
			await(() -> Auth.lid != null);
			lids[i] = Auth.lid;
		}
		assertEquals(lids[0], lids[1]);
		assertNotEquals(lids[0], lids[2]);
		// Single-quoted JSON; the record is filed under its UID, which is why the auth rows are
		// looked up under "u7".
		Auth.mAuth.setAuthRecord("{'UID':'u7','NAME':'Eve','EMAIL':'eve@localhost','UID_TYPE':'4','DID':'0xAABBCCDDEEFF'}");
		await(() -> !Start.cloud.rows("u7", "auth").isEmpty());
		assertEquals("Eve", Start.cloud.rows("u7", "auth").get(0).get("NAME").getAsString());
	}
}
