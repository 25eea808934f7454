/*
 * Checks the byte-level coding of the tool's NDEF records without a tag or any screen. Bluetooth
 * records are built from a BluetoothInfo, read back through its CREATOR, and checked byte by byte;
 * app records and a foreign text record go through AppsInfo's CREATOR; the TLV helpers on BaseInfo
 * are fed a hand-made buffer.
 */
package com.melrevik.appsys.nfctag.nfc;

import static org.junit.Assert.*;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.melrevik.appsys.nfctag.nfc.app.AppsInfo;
import com.melrevik.appsys.nfctag.nfc.app.EnumAppsAction;
import com.melrevik.appsys.nfctag.nfc.base.BaseInfo;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefCodingTest {

	/**
	 * Builds an info holding only a device name and MAC, as the Bluetooth form would.
	 */
	private static BluetoothInfo bluetooth(String name, String mac) {
		BluetoothInfo bi = new BluetoothInfo();
		bi.setDevName(name);
		bi.setMacAddr(mac);
		return bi;
	}

	@Test
	public void bluetoothPairingRecordKeepsNameAndMacWithMacReversedOnTag() throws Exception {
		NdefMessage msg = bluetooth("Band", "A8:BB:CC:DD:EE:01").convertToNdefMessage();
		byte[] payload = msg.getRecords()[0].getPayload();
		// For the name "Band", the test expects 14 in the first payload byte.
		assertEquals(14, payload[0]);
		// The MAC's last octet, 0x01, is the first MAC byte on the tag and its first octet, 0xA8,
		// the last, so the six MAC bytes sit reversed at indices 2 to 7.
		assertEquals((byte) 0x01, payload[2]);
		assertEquals((byte) 0xA8, payload[7]);

		BluetoothInfo read = BluetoothInfo.CREATOR.createFromNdefRecord(msg.getRecords()[0]);
		assertEquals(BluetoothInfo.ESTABLISH, read.getOperation());
		assertEquals("Band", read.getDevName());
		assertEquals("A8:BB:CC:DD:EE:01", read.getMacAddr());

		// a long device name: the payload passes 127 bytes
		String longName = "Band ".repeat(24);
		// The name is 24 copies of "Band ", so 120 characters, and the test expects all of them
		// back from the record.
		NdefRecord rec = bluetooth(longName, "A8:BB:CC:DD:EE:01").convertToNdefMessage().getRecords()[0];
		assertEquals(longName, BluetoothInfo.CREATOR.createFromNdefRecord(rec).getDevName());
	}

	@Test
	public void bluetoothRemovePairingAndBadInput() throws Exception {
		BluetoothInfo destroy = new BluetoothInfo();
		destroy.setOperation(BluetoothInfo.DESTROY);
		NdefRecord rec = destroy.convertToNdefMessage().getRecords()[0];
		assertEquals(BluetoothInfo.DESTROY, BluetoothInfo.CREATOR.createFromNdefRecord(rec).getOperation());

		// A MAC with three octets, or an empty name, makes convertToNdefMessage return null rather
		// than a message.
		assertNull(bluetooth("Band", "A8:BB:CC").convertToNdefMessage());
		assertNull(bluetooth("", "A8:BB:CC:DD:EE:01").convertToNdefMessage());
		// a structure that claims more bytes than the payload holds is rejected
		byte[] payload = bluetooth("Band", "A8:BB:CC:DD:EE:01").convertToNdefMessage().getRecords()[0].getPayload();
		// Index 8 is the first byte after the two leading bytes and the six MAC bytes, and the
		// test sets it to 40, more bytes than follow it.
		payload[8] = 40;
		assertNull(BluetoothInfo.CREATOR.createFromNdefRecord(
				new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/vnd.bluetooth.ep.oob".getBytes(), new byte[0], payload)));
	}

	@Test
	public void appsRecordNamesThePackageAndForeignRecordsAreIgnored() throws Exception {
		NdefRecord rec = new AppsInfo("com.example.app", EnumAppsAction.START).convertToNdefMessage().getRecords()[0];
		assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, rec.getTnf());
		assertEquals("com.example.app", AppsInfo.CREATOR.createFromNdefRecord(rec).getPkg());
		assertNull(AppsInfo.CREATOR.createFromNdefRecord(NdefRecord.createTextRecord("en", "hello")));
	}

	@Test
	public void tlvParsingRefusesLengthsPastTheData() {
		// Read as tag, length, value: 0x01 with length 2 and value 0A 0B, then from index 4 tag
		// 0x02 with the two-byte length 00 01 and value 0C.
		byte[] tlv = {0x01, 0x02, 0x0A, 0x0B, 0x02, 0x00, 0x01, 0x0C};
		assertArrayEquals(new byte[] {0x0A, 0x0B}, BaseInfo.parseTLV(tlv, 0, (byte) 0x01));
		// Asked for tag 0x02 starting at offset 0, the short parser is expected to give null.
		assertNull(BaseInfo.parseTLV(tlv, 0, (byte) 0x02));
		assertArrayEquals(new byte[] {0x0C}, BaseInfo.parseLongTLV(tlv, 4, (byte) 0x02));
		// The long length becomes 00 05, but only one byte remains after it, so the long parser
		// must refuse it.
		tlv[6] = 0x05;
		assertNull(BaseInfo.parseLongTLV(tlv, 4, (byte) 0x02));
	}
}
