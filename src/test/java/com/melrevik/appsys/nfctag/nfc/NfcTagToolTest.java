/*
 * Drives the NFC tag tool end to end under Robolectric, with StandInNdefTag's ShadowNdef in place
 * of the platform's tag access. A test fills an editor screen, hands it a tag, and presses Done
 * and Write, then waits for the writer thread's result dialog. It then delivers the written tag's
 * intent to whatever activity the manifest resolves, as Android would, and checks the effect on
 * the shadowed Bluetooth adapter, Wi-Fi manager, package manager, toasts and dialogs. Each test
 * builds fresh tags through newTag, whose ids differ by a counter, so a tag's id can tell two tags
 * with the same content apart.
 */
package com.melrevik.appsys.nfctag.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinezo.usaproactive2.MainActivity;
import com.brinezo.usaproactive2.R;
import com.melrevik.appsys.nfctag.nfc.app.AppsActivity;
import com.melrevik.appsys.nfctag.nfc.app.AppsInfo;
import com.melrevik.appsys.nfctag.nfc.base.NfcRootActivity;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothActivity;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothAlert;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothInfo;
import com.melrevik.appsys.nfctag.nfc.wifi.WifiActivity;
import com.melrevik.appsys.nfctag.nfc.wifi.WifiInfo;
import com.melrevik.appsys.nfctag.nfc.wifiap.WifiAPActivity;
import com.melrevik.appsys.nfctag.nfc.wifiap.WifiAPInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInNdefTag.ShadowNdef.class)
public class NfcTagToolTest {
	/**
	 * Set before each test from Robolectric's application, which holds the shadowed package
	 * manager, broadcasts and started activities the tests inspect.
	 */
	private Application app;
	/**
	 * JUnit makes a new instance for each test, so ids start again at 1 in every test.
	 */
	private int nextId = 1;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Bluetooth calls on recent SDKs need these runtime permissions; without them the
		// Bluetooth screens and the pairing reader could not reach the adapter.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	private StandInNdefTag newTag() {
		// The id is seven bytes starting with 0x04, and the counter sits in the second byte, so
		// within one test each tag has its own id, as the tag-keyed Wi-Fi case needs.
		return new StandInNdefTag(new byte[] { 0x04, (byte) nextId++, 0x22, 0x33, 0x44, 0x55, 0x66 }, 500, true);
	}

	/**
	 * Starts the activity the manifest picks for this intent, as Android does; where the wristband's
	 * MainActivity matches too (a tag with NfcA), Android asks, and the user picks the tool.
	 */
	private Activity startAsAndroid(Intent intent) throws Exception {
		// Keeps the first activity that matches the intent and is not MainActivity, which stands
		// for the user choosing the tool when both match.
		ResolveInfo ri = null;
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(intent, 0)) {
			if (ri == null && !r.activityInfo.name.equals(MainActivity.class.getName())) ri = r;
		}
		assertNotNull("no activity for " + intent, ri);
		Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		// Runs create, start and resume, so the activity handles the intent exactly as on launch.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The form is filled; put the tag on the phone, then Done and Write; waits for the writer thread. */
	private void write(ActivityController<? extends Activity> screen, StandInNdefTag tag) throws Exception {
		// The tag reaches the open screen as a new intent, as when a tag touches a phone that
		// already shows the editor.
		screen.newIntent(tag.discovered());
		Activity a = screen.get();
		a.findViewById(R.id.submit).performClick();
		a.findViewById(R.id.write).performClick();
		// Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
		// round so that the result the writer thread posts can open its dialog.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no result of the write; last toast: " + ShadowToast.getTextOfLatestToast(), done);
		assertTrue(shadowOf(done).getMessage().toString().startsWith("Succeed to write"));
		// Clears the dialog so the next write, or a later check, does not take this one as its own
		// result.
		ShadowAlertDialog.reset();
		assertNotNull(tag.getMessage());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void choose(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
	}

	@Test
	public void readingATagShowsWhatItHolds() throws Exception {
		// a formatted tag holding no message: the screen says so
		TextView none = (TextView) startAsAndroid(newTag().discovered()).findViewById(R.id.tagInfo);
		assertTrue(none.isShown());
		assertEquals("There is no NDEF weight in this Tag", none.getText().toString());

		StandInNdefTag apps = newTag();
		apps.setMessage(new NdefMessage(NdefRecord.createApplicationRecord("com.example.walk")));
		Activity info = startAsAndroid(apps.discovered());
		// A tag holding an application record must resolve to the info screen rather than straight
		// to an action.
		assertTrue(info instanceof NFCTagInfoActivity);
		TextView text = (TextView) info.findViewById(R.id.tagInfo);
		assertEquals(View.VISIBLE, info.findViewById(R.id.infoLayout).getVisibility());
		assertTrue(text.getText().toString(), text.getText().toString().contains("com.example.walk"));
		// tapping the shown content opens the tag's editor with the tag and its content
		info.findViewById(R.id.infoLayout).performClick();
		// The click starts the editor through the activity, and the test reads the intent it
		// started, carrying the decoded AppsInfo under "baseinfo".
		Intent edit = shadowOf(info).getNextStartedActivity();
		assertEquals(AppsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("com.example.walk", ((AppsInfo) edit.getSerializableExtra("baseinfo")).getPkg());

		// A single info screen serves every kind below, each new tag arriving as a new intent.
		ActivityController<NFCTagInfoActivity> screen = Robolectric.buildActivity(NFCTagInfoActivity.class).setup();
		// Each row pairs a record's MIME type, used only to label a failed assertion, with text
		// the screen must show for the message at the same index.
		String[][] kinds = {
				{ "application/vnd.bluetooth.ep.oob", "00:11:22:AA:BB:CC" },
				{ "application/vnd.wfa.wsc", "HomeNet" },
				{ "text/plain", "MyHotspot" } };
		NdefMessage[] messages = {
				new NdefMessage(bluetoothRecord()),
				new WifiInfo("HomeNet", "secret12".getBytes(), 8, 0).convertToNdefMessage(),
				new WifiAPInfo("MyHotspot", "hotspot99", 8).convertToNdefMessage() };
		for (int i = 0; i < kinds.length; i++) {
			StandInNdefTag tag = newTag();
			tag.setMessage(messages[i]);
			screen.newIntent(tag.discovered());
			String shown = ((TextView) screen.get().findViewById(R.id.tagInfo)).getText().toString();
			assertTrue(kinds[i][0] + ": " + shown, shown.contains(kinds[i][1]));
		}
		StandInNdefTag uri = newTag();
		uri.setMessage(new NdefMessage(NdefRecord.createUri("https://example.org/")));
		screen.newIntent(uri.discovered());
		// A URI record is none of the tool's kinds, so the screen is expected to show the payload
		// bytes as hex.
		String hex = ((TextView) screen.get().findViewById(R.id.tagInfo)).getText().toString();
		assertTrue(hex, hex.toUpperCase().contains("6578616D706C65")); // "example" in hex
	}

	private static NdefRecord bluetoothRecord() {
		BluetoothInfo bi = new BluetoothInfo();
		bi.setDevName("Band");
		bi.setMacAddr("00:11:22:AA:BB:CC");
		return bi.convertToNdefMessage().getRecords()[0];
	}

	@Test
	public void appsTagLaunchesTheAppWhenRead() throws Exception {
		// Registers an activity with a launcher filter so that the package manager reports
		// com.example.walk as a launchable app the apps screen can offer.
		ComponentName walk = new ComponentName("com.example.walk", "com.example.walk.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(walk);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(walk, launcher);

		ActivityController<AppsActivity> screen = Robolectric.buildActivity(AppsActivity.class).setup();
		Spinner apps = (Spinner) screen.get().findViewById(R.id.appsSelect);
		int pos = -1;
		// Finds where the app sits in the spinner, since the list order depends on the package
		// manager.
		for (int i = 0; i < apps.getCount(); i++) {
			if ("com.example.walk".equals(apps.getItemAtPosition(i).toString())) {
				pos = i;
			}
		}
		assertTrue("the app is not offered", pos >= 0);
		apps.setSelection(pos);
		StandInNdefTag tag = newTag();
		write(screen, tag);

		// The written tag resolves to a reader activity, which hands on to NfcRootActivity; the
		// test then starts that activity itself with the same intent.
		Activity reader = startAsAndroid(tag.ndefDiscovered());
		Intent root = shadowOf(reader).getNextStartedActivity();
		assertEquals(NfcRootActivity.class.getName(), root.getComponent().getClassName());
		Activity rootActivity = Robolectric.buildActivity(NfcRootActivity.class, root).setup().get();
		Intent launched = shadowOf(rootActivity).getNextStartedActivity();
		assertEquals("com.example.walk", launched.getComponent().getPackageName());
		// After launching the app, the root activity finishes itself.
		assertTrue(rootActivity.isFinishing());
	}

	@Test
	public void bluetoothTagPairsWhenReadAndRemovePairingRemovesIt() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice band = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		// Makes the shadow's bond creation succeed, so reading the tag can move the device to
		// bonded.
		shadowOf(band).setCreatedBond(true);

		ActivityController<BluetoothActivity> screen = Robolectric.buildActivity(BluetoothActivity.class).setup();
		type(screen.get(), R.id.btdeviceName, "Band");
		type(screen.get(), R.id.btdeviceMAC, "00:11:22:AA:BB:CC");
		StandInNdefTag pair = newTag();
		write(screen, pair);

		startAsAndroid(pair.ndefDiscovered());
		// Reading the pairing tag alone is enough to bond the device with the MAC written on it.
		assertEquals(BluetoothDevice.BOND_BONDED, band.getBondState());
		// the platform reports the bond: the "paired" notice opens
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, band)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		shadowOf(Looper.getMainLooper()).idle();
		// Other activities may have been started before the notice, so started intents are dropped
		// until the one for BluetoothAlert comes up.
		Intent alert = shadowOf(app).getNextStartedActivity();
		while (alert != null && !BluetoothAlert.class.getName().equals(alert.getComponent().getClassName())) {
			alert = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("no pairing notice", alert);
		Robolectric.buildActivity(BluetoothAlert.class, alert).setup();
		// The notice must show this exact text.
		assertEquals("蓝牙配对完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.reset();

		// Spinner position 1 chooses the remove-pairing operation, which hides the MAC field,
		// since removing needs no address.
		choose(screen.get(), R.id.operationSpinner, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, screen.get().findViewById(R.id.macArea).getVisibility());
		StandInNdefTag unpair = newTag();
		write(screen, unpair);
		// The adapter must list the band as bonded for the remove-pairing tag to find it and
		// remove the bond.
		shadowOf(adapter).setBondedDevices(Collections.singleton(band));
		startAsAndroid(unpair.ndefDiscovered());
		assertEquals(BluetoothDevice.BOND_NONE, band.getBondState());
		// Removal is confirmed by a toast.
		assertEquals("Succeed to depair", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothFormRefusesAMalformedMacAndTakesLowerCase() throws Exception {
		Activity a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		type(a, R.id.btdeviceName, "Band");
		// Each is refused: five octets, dashes instead of colons, a non-hex digit G, and an empty
		// field.
		for (String bad : new String[] { "00:11:22:AA:BB", "00-11-22-AA-BB-CC", "00:11:22:AA:BB:CG", "" }) {
			type(a, R.id.btdeviceMAC, bad);
			a.findViewById(R.id.submit).performClick();
			assertEquals(bad, "存在不合法属性值", ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, a.findViewById(R.id.macAddrError).getVisibility());
		}
		// Lower-case hex passes; the "Please put a Tag" toast shows the form was accepted and now
		// waits for a tag.
		type(a, R.id.btdeviceMAC, "00:11:22:aa:bb:cc");
		a.findViewById(R.id.submit).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please put a Tag"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.macAddrError).getVisibility());
	}

	@Test
	public void bluetoothSearchWhileAnotherScanRunsFindsTheDevice() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A scan already running lets the test check that the search cancels it and starts its
		// own.
		adapter.startDiscovery(); // e.g. the Bluetooth settings are scanning
		Activity a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		type(a, R.id.btdeviceName, "Band");
		a.findViewById(R.id.search).performClick();
		// the scan cancelled by the search reports its end, then the new scan finds the band
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothDevice band = adapter.getRemoteDevice("00:11:22:AA:BB:DD");
		shadowOf(band).setName("Band");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, band));
		shadowOf(Looper.getMainLooper()).idle();
		// A device whose name matches the typed name fills in its address.
		assertEquals("00:11:22:AA:BB:DD", ((EditText) a.findViewById(R.id.btdeviceMAC)).getText().toString());
	}

	/**
	 * Returns the configured network with this SSID only if it is also the last one enabled, so a
	 * network that was only added, and never enabled, counts as not joined.
	 */
	private WifiConfiguration joined(String ssid) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Reads the network id of the last network enabled through the shadowed manager, or null
		// if none was enabled yet.
		Integer last = shadowOf(wm).getLastEnabledNetwork() == null ? null : shadowOf(wm).getLastEnabledNetwork().first;
		for (WifiConfiguration c : wm.getConfiguredNetworks()) {
			// WifiConfiguration keeps the SSID in double quotes, so the bare name is quoted before
			// comparing.
			if (c.SSID.equals("\"" + ssid + "\"") && last != null && c.networkId == last) {
				return c;
			}
		}
		return null;
	}

	private StandInNdefTag writeWifi(String ssid, String pwd, int pwdMode) throws Exception {
		ActivityController<WifiActivity> screen = Robolectric.buildActivity(WifiActivity.class).setup();
		type(screen.get(), R.id.ssid, ssid);
		type(screen.get(), R.id.password, pwd);
		// Encryption spinner position 2 is used for every Wi-Fi tag here. The test names use
		// password mode 0 for a plain password, 1 for a 3DES one and 2 for one keyed to the tag
		// id.
		choose(screen.get(), R.id.encryptMode, 2);
		choose(screen.get(), R.id.actionType, pwdMode);
		StandInNdefTag tag = newTag();
		write(screen, tag);
		return tag;
	}

	@Test
	public void wifiTagJoinsTheNetworkWithPlainOr3desPassword() throws Exception {
		StandInNdefTag plain = writeWifi("HomeNet", "secret12", 0);
		startAsAndroid(plain.ndefDiscovered());
		WifiConfiguration home = joined("HomeNet");
		assertNotNull("HomeNet not joined", home);
		assertEquals("\"secret12\"", home.preSharedKey);

		StandInNdefTag des = writeWifi("Office", "s3cret-office", 1);
		// ISO-8859-1 turns each byte into one character, so a plain password anywhere in the
		// message would show up in this string.
		String onTag = new String(des.getMessage().toByteArray(), "ISO-8859-1");
		assertFalse(onTag.contains("s3cret-office"));
		startAsAndroid(des.ndefDiscovered());
		WifiConfiguration office = joined("Office");
		assertNotNull("Office not joined", office);
		assertEquals("\"s3cret-office\"", office.preSharedKey);

		// a router set to WPA/WPA2 writes the encryption mask TKIP|AES (0x000C)
		StandInNdefTag router = newTag();
		// The router's message is built directly and written to the tag, without the Wi-Fi form.
		router.setMessage(new WifiInfo("Router", "router-pass".getBytes(), 0x000C, 0).convertToNdefMessage());
		startAsAndroid(router.ndefDiscovered());
		WifiConfiguration mixed = joined("Router");
		assertNotNull("Router not joined", mixed);
		assertEquals("\"router-pass\"", mixed.preSharedKey);
	}

	@Test
	public void wifiOffIsTurnedOnBeforeJoiningAndPutBackOffOnTimeout() throws Exception {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		StandInNdefTag tag = writeWifi("Cafe", "latte-123", 0);
		// Wi-Fi is off when the tag is read, so the reader has to turn it on first.
		wm.setWifiEnabled(false);
		startAsAndroid(tag.ndefDiscovered());
		assertTrue(wm.isWifiEnabled());
		// Turning Wi-Fi on is not enough; the network must not be joined yet.
		assertNull(joined("Cafe"));
		// The broadcast that Wi-Fi is enabled is what makes the reader go on and join the network.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("Cafe not joined once Wi-Fi is on", joined("Cafe"));

		wm.setWifiEnabled(false);
		startAsAndroid(tag.ndefDiscovered());
		// This time no enabled broadcast comes; after five seconds the reader gives up, turns
		// Wi-Fi back off, and reports the failure in a toast.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertFalse(wm.isWifiEnabled());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("启用Wifi链接失败"));
	}

	@Test
	public void wifiTagKeyedToTheTagIdAndEmptySsidRefused() throws Exception {
		StandInNdefTag keyed = writeWifi("Lab", "lab-pass-1", 2);
		startAsAndroid(keyed.ndefDiscovered());
		// With the tag-keyed mode, the password still comes back in plain text when it is read
		// from the same tag.
		assertEquals("\"lab-pass-1\"", joined("Lab").preSharedKey);

		// the same content copied onto another tag does not decrypt
		StandInNdefTag copy = newTag();
		// The same bytes on a tag with a different id cannot be decrypted, so the content is
		// reported as unknown.
		copy.setMessage(keyed.getMessage());
		startAsAndroid(copy.ndefDiscovered());
		assertEquals("There is unknown NDEF weight in this NFC Tag", ShadowToast.getTextOfLatestToast());

		Activity form = Robolectric.buildActivity(WifiActivity.class).setup().get();
		// An SSID of only spaces is refused like an empty one and marks the SSID field as wrong.
		type(form, R.id.ssid, "  ");
		type(form, R.id.password, "x");
		form.findViewById(R.id.submit).performClick();
		assertEquals("存在不合法属性值", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, form.findViewById(R.id.ssidError).getVisibility());
	}

	@Test
	public void hotspotTagHandsNamePasswordAndTypeToTheHotspotManager() throws Exception {
		ActivityController<WifiAPActivity> screen = Robolectric.buildActivity(WifiAPActivity.class).setup();
		type(screen.get(), R.id.ssid, "MyHotspot");
		type(screen.get(), R.id.password, "hotspot99");
		// Mode position 1 is expected to give WPA2 PSK in the message the reader shows.
		choose(screen.get(), R.id.mode, 1);
		StandInNdefTag tag = newTag();
		write(screen, tag);

		startAsAndroid(tag.ndefDiscovered());
		// SDK 35 offers apps no hotspot switch: the user is told what to set up
		String told = ShadowToast.getTextOfLatestToast();
		// The reader shows a toast instead of starting a hotspot, and the test checks that it
		// names the SSID, the password and the security type.
		assertTrue(told, told.contains("does not let apps start a hotspot"));
		assertTrue(told, told.contains("MyHotspot") && told.contains("hotspot99") && told.contains("WPA2 PSK"));
	}
}
