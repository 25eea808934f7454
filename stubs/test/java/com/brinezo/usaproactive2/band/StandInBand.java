/*
 * Stand-in for the wristband (a device, not rebuilt) under Robolectric's Bluetooth. While in range
 * and not connected it advertises under its name to every LE scan the phone runs; a connectGatt to
 * it gets the band's GATT: the band service with FED1/FED2/FED3, the SOS service with F800 and the
 * heart-rate service, each with its notification descriptor (a device of another kind, otherKind,
 * offers the band service without its characteristics). It holds day records (steps, exercise
 * time, 144 ten-minute activity slots; index 0 = today) and answers the app from them in the byte
 * layouts BLE.java parses: the FED2 read gives [steps LE24][exercise LE16][history days][slot days],
 * a FED1 write {n} gives the day n+1 back as [n][16-byte record][packed date], {0x80|d, p} gives the
 * slots p-1.. of day d ([0x80|d][0][packed date] and slots 0.. for p = 0), {0xA0}/{0xA1} reset
 * today's steps / the stored days. Each day keeps the profile it was recorded with; the
 * time/profile frame sets the profile from today on, and past days keep theirs. Every write that
 * reaches the band (in range, on its current link) is recorded ("FED1 0a0b..", "FED2 ..",
 * "DESC fed1 0100"); out of range it receives nothing.
 * Robolectric's BluetoothGatt answers at once inside the call and notifies nothing: the band takes
 * the gatt's callback and hands each answer, and its notifications (characteristic value +
 * onCharacteristicChanged), to the app on the main looper, as the phone's Bluetooth stack would.
 */
package com.brinezo.usaproactive2.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.codec.binary.Hex;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class StandInBand {
	public static final String NAME = "PR124", ADDRESS = "C0:1D:BA:00:01:24";
	static final int FED1 = 0xfed1, FED2 = 0xfed2, FED3 = 0xfed3, F800 = 0xf800;

	/** One stored day: steps, exercise minutes, 144 ten-minute slots (bit 15 sleep, low byte level) and the profile it was recorded with. */
	public static class Day {
		public int steps, exercise;
		public short[] slots = new short[144];
		byte[] profile;
	}

	public final List<Day> days = new ArrayList<>();
	public final List<String> received = new ArrayList<>();
	public boolean inRange;
	public final BluetoothDevice device;
	final String address;
	/** Goal, distance factor, calories per step with the distance unit, BMR: record bytes 5-15, as the band has them now. */
	final byte[] profile = {0x10, 0x27, 0, 0x58, 0x1b, (byte) 0xd8, (byte) 0x90, (byte) 0x80, 0x06, 0x0c, 0x02};
	final Set<UUID> notifying = new HashSet<>();
	final Handler radio = new Handler(Looper.getMainLooper());
	BluetoothGatt gatt;
	BluetoothGattCallback app;
	int sosCount;
	volatile boolean connecting;
	boolean ignored;
	/** A device of another kind: its band service has no FED1/FED2/FED3. */
	public boolean otherKind;

	/** A band of that name and address holding `count` days (today and the days before) of made-up activity and sleep. */
	public StandInBand(String name, String address, int count) {
		for (int d = 0; d < count; d++) {
			Day day = new Day();
			day.steps = 4000 + 1500 * d;
			day.exercise = 20 + 5 * d;
			day.profile = profile.clone();
			for (int s = 0; s < 144; s++) {
				day.slots[s] = (short) (s < 18 ? 0x8000 | (8 + d) : s < 42 ? 0x8000 | 24 : 0x40 + s % 32);
			}
			days.add(day);
		}
		this.address = address;
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		radio.post(advertise);
	}

	static UUID uuid(int n) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
	}

	final Runnable advertise = new Runnable() {
		public void run() {
			List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
			if (inRange && gatt == null && !connecting && !scans.isEmpty()) {
				for (BluetoothAdapter.LeScanCallback scan : scans) {
					scan.onLeScan(device, -60, new byte[0]);
				}
				// The phone connects from a thread of its own: give it a moment of real time,
				// unless it has already let an advertisement pass.
				try {
					for (int i = 0; i < 100 && !connecting && !ignored; i++) {
						Thread.sleep(3);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				ignored = !connecting;
			}
			radio.postDelayed(this, 500);
		}
	};

	/** The phone's connectGatt: the band offers its services and takes the gatt's callback. */
	void connected(BluetoothGatt g) {
		for (int[] s : new int[][] {otherKind ? new int[] {0xfed0} : new int[] {0xfed0, FED1, FED2, FED3}, {0xf8a0, F800}, {0x180d, 0x2a37}}) {
			BluetoothGattService service = new BluetoothGattService(uuid(s[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int i = 1; i < s.length; i++) {
				BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(s[i]),
						BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(c);
			}
			shadowOf(g).addDiscoverableService(service);
		}
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(link);
		notifying.clear();
		connecting = inRange;
		if (inRange) {
			radio.post(() -> shadowOf(g).notifyConnection(address));
		}
	}

	/** The phone's BluetoothManager counts the band among its GATT connections while the link is up. */
	void listed(boolean up) {
		List<Object> listed = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
		listed.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
		if (up) {
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		}
	}

	/** Between the gatt and the app: answers come later, on the main looper, as from the stack. */
	final BluetoothGattCallback link = new BluetoothGattCallback() {
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			if (inRange || state == BluetoothProfile.STATE_DISCONNECTED) {
				gatt = state == BluetoothProfile.STATE_CONNECTED ? g : null;
				listed(gatt != null);
				connecting = ignored = false;
				radio.post(() -> app.onConnectionStateChange(g, status, state));
			}
		}

		public void onServicesDiscovered(BluetoothGatt g, int status) {
			radio.post(() -> app.onServicesDiscovered(g, status));
		}

		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (!inRange || g != gatt) {
				return;
			}
			received.add("DESC " + d.getCharacteristic().getUuid().toString().substring(4, 8) + " " + Hex.encodeHexString(d.getValue()));
			if (d.getValue()[0] != 0) {
				notifying.add(d.getCharacteristic().getUuid());
			}
			radio.post(() -> app.onDescriptorWrite(g, d, status));
		}

		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			radio.post(() -> {
				if (c.getUuid().equals(uuid(FED2))) {
					c.setValue(status());
				}
				app.onCharacteristicRead(g, c, status);
			});
		}

		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (!inRange || g != gatt) {
				return;
			}
			byte[] v = c.getValue().clone();
			received.add((c.getUuid().equals(uuid(FED1)) ? "FED1 " : "FED2 ") + Hex.encodeHexString(v));
			if (c.getUuid().equals(uuid(FED1))) {
				command(v);
			}
			radio.post(() -> app.onCharacteristicWrite(g, c, status));
		}
	};

	/** Today's status as the FED2 read gives it. */
	byte[] status() {
		Day today = days.get(0);
		return new byte[] {(byte) today.steps, (byte) (today.steps >> 8), (byte) (today.steps >> 16),
				(byte) today.exercise, (byte) (today.exercise >> 8), (byte) (days.size() - 1), (byte) days.size()};
	}

	void command(byte[] v) {
		int b0 = v[0] & 0xFF;
		if (v.length == 1 && b0 < 0x80) {
			if (b0 + 1 < days.size()) {
				Day day = days.get(b0 + 1);
				byte[] row = new byte[19];
				row[0] = v[0];
				row[1] = (byte) day.steps;
				row[2] = (byte) (day.steps >> 8);
				row[3] = (byte) (day.steps >> 16);
				row[4] = (byte) day.exercise;
				row[5] = (byte) (day.exercise >> 8);
				System.arraycopy(day.profile, 0, row, 6, 11);
				System.arraycopy(packedDate(b0 + 1), 0, row, 17, 2);
				notifyApp(FED1, row);
			}
		} else if (v.length == 2 && (b0 & 0x80) != 0 && (b0 & 0x7F) < days.size()) {
			int d = b0 & 0x7F, p = v[1] & 0xFF, first = p == 0 ? 0 : p - 1, at = p == 0 ? 4 : 2;
			byte[] packet = new byte[20];
			packet[0] = v[0];
			packet[1] = v[1];
			if (p == 0) {
				System.arraycopy(packedDate(d), 0, packet, 2, 2);
			}
			for (int s = first; at < 20; s++, at += 2) {
				short slot = s < 144 && (d > 0 || s < nowSlot()) ? days.get(d).slots[s] : 0;
				packet[at] = (byte) slot;
				packet[at + 1] = (byte) (slot >> 8);
			}
			notifyApp(FED1, packet);
		} else if (b0 == 0xA0) {
			days.get(0).steps = 0;
			days.get(0).exercise = 0;
		} else if (b0 == 0xA1) {
			days.subList(1, days.size()).clear();
		} else if (v.length == 19) {
			System.arraycopy(v, 6, profile, 0, 5);
			System.arraycopy(v, 11, profile, 5, 3);
			profile[7] |= v[14] & 0x80;
			System.arraycopy(v, 15, profile, 8, 3);
			days.get(0).profile = profile.clone();
		}
	}

	static int nowSlot() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 6 + now.get(Calendar.MINUTE) / 10;
	}

	/** The date `back` days before today, packed as the band keeps it: day-1, month-1, year-2015. */
	static byte[] packedDate(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -back);
		int w = (c.get(Calendar.DAY_OF_MONTH) - 1) | c.get(Calendar.MONTH) << 5 | (c.get(Calendar.YEAR) - 2015) << 9;
		return new byte[] {(byte) w, (byte) (w >> 8)};
	}

	/** A notification from the band, if the app has enabled it on that characteristic. */
	public void notifyApp(int characteristic, byte[] value) {
		radio.post(() -> {
			if (gatt == null) {
				return;
			}
			BluetoothGattService service = null;
			for (BluetoothGattService s : gatt.getServices()) {
				if (s.getCharacteristic(uuid(characteristic)) != null) {
					service = s;
				}
			}
			BluetoothGattCharacteristic c = service.getCharacteristic(uuid(characteristic));
			if (inRange && notifying.contains(c.getUuid())) {
				c.setValue(value);
				app.onCharacteristicChanged(gatt, c, value);
			}
		});
	}

	/** The SOS button: F800 gives the press count. */
	public void pressSos() {
		notifyApp(F800, new byte[] {(byte) ++sosCount});
	}

	/** The band's phone-finder: F800 gives 100. */
	public void findPhone() {
		notifyApp(F800, new byte[] {100});
	}

	/** The band comes (back) in range and advertises again. */
	public void comeInRange() {
		inRange = true;
		ignored = false;
	}

	/** The band leaves the phone's range: a connected link drops (status 8, link timeout). */
	public void goAway() {
		inRange = false;
		if (gatt != null) {
			BluetoothGatt g = gatt;
			gatt = null;
			listed(false);
			radio.post(() -> app.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED));
		}
	}
}
