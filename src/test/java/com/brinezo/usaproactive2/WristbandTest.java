/*
 * Robolectric tests that launch the app with Start.band in range, let it connect and sync over
 * BLE, and then check both sides. One side is the strings the band records in received for each
 * write it gets, such as 'FED1 00'; the other is what the app shows, stores or sends. Every test
 * calls synced(), then drives the app through Extra-page cells, call-state broadcasts, the SMS and
 * location shadows or a notification listener, often after clearing received so only new writes
 * count. Other band objects come into range to test which device the app keeps, and GATT shadows
 * show whether links were closed.
 */
package com.brinezo.usaproactive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinezo.usaproactive2.band.StandInBand;
import com.brinezo.usaproactive2.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

/**
 * The wristband over BLE, from the app's start with the stand-in band in range holding a week of
 * days: the sync into the pages, settings sent to the band, the band's SOS and phone-finder events,
 * calls and app notifications forwarded as the band's alerts, and the band going away.
 */
@RunWith(RobolectricTestRunner.class)
public class WristbandTest {

	/** The app started and synced with the band in range. */
	static MainActivity synced() {
		// Six seconds of idle let the connect and the sync finish before pages or received are
		// read.
		MainActivity activity = Start.launch().get();
		Start.idle(6000);
		return activity;
	}

	/** Every text under a view, shown or not, one a line. */
	static String texts(View v) {
		// One text per line, so values are matched as '\n4000\n'.
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** A cell of an Extra page grid (mode, reminder or notification content), by row and column. */
	static void tapCell(MainActivity activity, int contentId, int row, int column) {
		// Each row is a ViewGroup of cells, and the first child of the chosen cell takes the
		// click.
		ViewGroup rows = activity.findViewById(contentId);
		((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(column)).getChildAt(0).performClick();
		Start.idle(500);
	}

	/** The phone's call state changes (a call from 5550199). */
	static void phoneState(String state) {
		// Sent as a broadcast, so it reaches whatever the app registered for call-state changes.
		Common.mActivity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199"));
	}

	static String syncText(MainActivity activity) {
		// The sync status lives in the action bar's custom view.
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.syncTimeTextView)).getText().toString();
	}

	@Test
	public void syncsTheBandsDaysIntoThePages() {
		MainActivity activity = synced();
		List<String> received = Start.band.received;
		// Only that these five writes appear is checked, not their order or what else was sent.
		assertTrue(received.toString(), received.containsAll(List.of("FED1 00", "FED1 05", "FED1 8000", "FED1 8100", "FED1 8190")));
		assertEquals(StandInBand.NAME, Common.mPhoneSetting.deviceName);
		assertEquals(StandInBand.ADDRESS, Common.mPhoneSetting.macAddress);

		String screen = Start.screenTexts(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Steps\n4000\n"));
		assertFalse(screen, screen.contains("Deep sleep\n0.00"));
		String history = texts(Common.getHistoryFragment().getView());
		assertTrue(history, history.contains("\n4000\n"));
		// Seven days synced. The first day's steps are read little-endian from bytes 0 and 1,
		// giving 13000, and 13000 steps at 70 cm make 9.1 km.
		assertEquals(7, Common.history.size());
		assertEquals(13000, Common.history.get(0).hData[0] & 0xFF | (Common.history.get(0).hData[1] & 0xFF) << 8);
		// a past day comes with the profile the band recorded it with (70 cm a step), not the phone's unset one
		assertEquals(9.1f, Common.history.get(0).getDistance(), 0.001f);
		String sleep = texts(Common.getSleepFragment().getView());
		// Today's first slot, 00:10, is listed as deep sleep, alongside the stored value 0x8009 in
		// slot 0.
		assertTrue(sleep, sleep.contains(Common.dateFormat.format(new Date()) + " 00:10\nDeep sleep\n"));
		assertEquals((short) 0x8009, Common.microActivity.get(0).mData[0]);

		assertEquals(activity.getString(R.string.B_CONNECTED), syncText(activity));
		assertNotEquals("", Common.mSetting.lastSyncTime);
	}

	@Test
	public void settingsChangedInTheAppReachTheBand() {
		MainActivity activity = synced();
		List<String> received = Start.band.received;
		// The pedometer write is the FED1 entry with 38 hex digits after its five-character
		// prefix.
		String pedometer = received.stream().filter(r -> r.startsWith("FED1 ") && r.length() == 5 + 38).findFirst().orElse("");
		// Characters 17–23 are payload bytes 6–8: goal low, goal middle, then the unit's top bit
		// OR'd with goal bits 16–22. Goal 10000 with unit 0 gives '102700'.
		assertEquals(String.format("%02x%02x%02x", Common.mSetting.goal & 0xFF, Common.mSetting.goal >> 8 & 0xFF,
				Common.mSetting.goalUnit & 0x80 | Common.mSetting.goal >> 16 & 0x7F), pedometer.substring(17, 23));

		// Cleared so only writes caused by the taps below are checked.
		received.clear();
		tapCell(activity, R.id.modeContent, 1, 2);
		// After the second tap alarmOn is -128, and the band gets FED2 0080 followed by alarmTime
		// as four hex digits masked to 16 bits.
		tapCell(activity, R.id.modeContent, 1, 2);
		assertEquals(-128, Common.mSetting.alarmOn);
		assertTrue(received.toString(), received.contains(String.format("FED2 0080%04x", Common.mSetting.alarmTime & 0xFFFF)));

		received.clear();
		tapCell(activity, R.id.reminderContent, 0, 0);
		// The done button saves the reminder: bit 0 of reminderOn is set, and move goes out as 12
		// hex digits after 07.
		activity.findViewById(R.id.doneButton1).performClick();
		Start.idle(500);
		assertEquals(1, Common.mSetting.reminderOn & 1);
		assertTrue(received.toString(), received.contains(String.format("FED2 07%012x", Common.mSetting.move)));

		received.clear();
		tapCell(activity, R.id.notificationContent, 2, 0);
		// Cell (2, 0) yields FED2 0407, the same write a listed app's notification produces below.
		assertTrue(received.toString(), received.contains("FED2 0407"));
	}

	@Test
	public void sosSendsTheLocationAndThePhoneFinderBeeps() {
		synced();
		// SOS is switched on directly in the phone settings, with a number to text.
		Common.mPhoneSetting.sosEnabled = true;
		Common.mPhoneSetting.sosSMSNumber = "5550100";
		LocationManager lm = (LocationManager) Common.mActivity.getSystemService(Context.LOCATION_SERVICE);
		// GPS is reported enabled with a fresh last-known fix, whose coordinates the message must
		// end with.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.5);
		here.setLongitude(139.25);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Start.band.pressSos();
		Start.idle(500);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550100", sms.getDestinationAddress());
		// The text begins with the emergency string filled with '1' and ends with a map link to
		// the fix's latitude and longitude.
		assertTrue(sms.getText(), sms.getText().startsWith(Common.mActivity.getString(R.string.SOS_THIS_IS_AN_EMERGENCY_, "1")));
		assertTrue(sms.getText(), sms.getText().endsWith("maps.google.com/maps?q=loc:35.5,139.25"));

		// The band's phone-finder event starts the static player in BLE.
		Start.band.findPhone();
		Start.idle(1500);
		assertTrue(BLE.mPlayer.isPlaying());
	}

	@Test
	public void anSosNumberLeftEmptyLeavesSosOff() {
		MainActivity activity = synced();
		// Tapping today's panel opens the profile page that holds the SOS switch.
		activity.findViewById(R.id.todayLinearLayout).performClick();
		Start.idle(1000);
		NameSetupFragment.sosSW.performClick();
		Start.idle(100);
		// The number field is the first child of the dialog's custom frame; it is emptied before
		// confirming.
		AlertDialog ask = Start.showingDialog(activity.getString(R.string.SOS_EMERGENCY_SMS_NUMBER));
		((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Clearing first means an earlier message cannot spoil the null check.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Start.band.pressSos();
		Start.idle(500);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// An empty number leaves the switch off and sends nothing on the SOS press.
		assertFalse(NameSetupFragment.sosSW.isChecked());
	}

	@Test
	public void aDeviceWithoutTheBandsCharacteristicsFoundFirstGivesWayToTheBand() throws InterruptedException {
		// A device with otherKind set comes into range before the app starts, so it is found
		// before the band.
		StandInBand other = new StandInBand("PR151", "C0:1D:BA:00:01:51", 1);
		other.otherKind = true;
		other.comeInRange();
		synced();
		// The band's connect runs on the phone's own thread, started once the other device was refused.
		for (Thread connect : ReflectionHelpers.<List<Thread>>getField(Common.mBLE, "mThreads")) {
			// Each connect thread read from mThreads gets up to 2 s to end before the main looper
			// is idled.
			connect.join(2000);
		}
		Start.idle(6000);
		assertEquals(StandInBand.ADDRESS, Common.mPhoneSetting.macAddress);
		assertTrue(Start.band.received.contains("FED1 00"));
		// Every GATT client opened to the other device has been closed.
		assertTrue(shadowOf(other.device).getBluetoothGatts().stream().allMatch(g -> shadowOf(g).isClosed()));
	}

	@Test
	public void anIncomingCallReachesTheBand() {
		synced();
		// Cleared after the sync, so ringing must produce exactly one write, FED2 0402.
		Start.band.received.clear();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		Start.idle(500);
		assertEquals(List.of("FED2 0402"), Start.band.received);
	}

	@Test
	public void aListedAppsNotificationReachesTheBand() {
		synced();
		// The manifest must declare NotificationInterceptor as this package's listener service,
		// guarded by the bind permission.
		Intent listener = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(Common.mActivity.getPackageName());
		List<ResolveInfo> found = Common.mActivity.getPackageManager().queryIntentServices(listener, 0);
		assertEquals(NotificationInterceptor.class.getName(), found.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.get(0).serviceInfo.permission);

		Start.band.received.clear();
		// The service is created directly and given two posts. Only com.whatsapp is listed, so a
		// single FED2 0407 reaches the band.
		NotificationInterceptor service = Robolectric.setupService(NotificationInterceptor.class);
		Notification n = new Notification.Builder(Common.mActivity, "chat").setTicker("Hi").build();
		service.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 10001, 0, n,
				Process.myUserHandle(), null, System.currentTimeMillis()));
		service.onNotificationPosted(new StatusBarNotification("org.example.unlisted", "org.example.unlisted", 2, null, 10002, 0, n,
				Process.myUserHandle(), null, System.currentTimeMillis()));
		Start.idle(500);
		assertEquals(List.of("FED2 0407"), Start.band.received);
	}

	@Test
	public void theBandGoingAwayShowsInTheSyncBoxAndOnlyTheKeptBandReconnects() {
		MainActivity activity = synced();
		// The band leaves range; after 3 s the sync box reads reconnecting.
		Start.band.goAway();
		Start.idle(3000);
		assertEquals(activity.getString(R.string.B_RECONNECTING_), syncText(activity));
		// out of range the band receives nothing, an incoming call's alert included
		Start.band.received.clear();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		Start.idle(500);
		// Both ringing and idle are sent, and neither produces a write.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		Start.idle(500);
		assertTrue(Start.band.received.toString(), Start.band.received.isEmpty());

		// A different device comes into range while the app is reconnecting. It receives nothing,
		// because only the kept address is reconnected.
		StandInBand other = new StandInBand("PR151", "C0:1D:BA:00:01:51", 2);
		other.comeInRange();
		Start.idle(3000);
		assertTrue(other.received.isEmpty());
		Start.band.received.clear();
		// The kept band returns, and a new pedometer write shows a full sync ran again.
		Start.band.comeInRange();
		Start.idle(6000);
		assertTrue(Start.band.received.toString(), Start.band.received.stream().anyMatch(r -> r.startsWith("FED1 ") && r.length() == 5 + 38));
		// the lost link's client is closed once a new one opens
		assertEquals(1, shadowOf(Start.band.device).getBluetoothGatts().stream().filter(g -> !shadowOf(g).isClosed()).count());
		assertTrue(other.received.isEmpty());
		assertEquals(activity.getString(R.string.B_CONNECTED), syncText(activity));
	}
}
