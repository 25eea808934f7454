package com.melrevik.nfcEeprom;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the wristband's NFC card, an FM328D EEPROM (NfcA, 256 pages of 64 bytes), under
 * Robolectric, which has no NFC service and no NfcA shadow. It holds the card's memory, fresh as
 * erased (0xFF), and addDay() writes a day record there in the layout the app's NFC class reads
 * (page 0 byte 0: the number of days; page n: year, month, day, steps, exercise time, distance
 * factor, little-endian). tag() is the android.nfc.Tag the phone hands over when the card is put
 * on it, discovered() the intent foreground dispatch delivers. ShadowNfcA (registered in
 * robolectric.properties) answers the commands FM328DMTech sends: RATS with an ATS, READ64B with
 * the page, or NAK while the card is read-locked, DESELECT with its echo.
 */
public class StandInFM328DCard {
	private static final int TECH_NFC_A = 1;
	private static final byte NAK = (byte) 0xB2;
	private static final Map<String, StandInFM328DCard> CARDS = new HashMap<String, StandInFM328DCard>();

	private final byte[] id;
	private final byte[][] pages = new byte[256][64];
	private final boolean readLocked;

	public StandInFM328DCard(byte[] id, boolean readLocked) {
		this.id = id;
		this.readLocked = readLocked;
		for (byte[] page : pages) {
			Arrays.fill(page, (byte) 0xFF);
		}
		CARDS.put(Arrays.toString(id), this);
	}

	/** Stores one day after those already on the card. */
	public void addDay(int year, int month, int day, int steps, int exTime, int distance) {
		int n = pages[0][0] == (byte) 0xFF ? 0 : pages[0][0] & 0xFF;
		byte[] d = pages[1 + n];
		put(d, 0, year, 2);
		put(d, 2, month, 1);
		put(d, 3, day, 1);
		put(d, 4, steps, 3);
		put(d, 7, exTime, 2);
		put(d, 9, distance, 2);
		pages[0][0] = (byte) (n + 1);
	}

	private static void put(byte[] b, int from, int value, int len) {
		for (int i = 0; i < len; i++) {
			b[from + i] = (byte) (value >> (8 * i));
		}
	}

	public Tag tag() {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x20);
		nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		try {
			return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
					.invoke(null, id, new int[] { TECH_NFC_A }, new Bundle[] { nfcA }, 1L);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What foreground dispatch hands to the screen in front. */
	public Intent discovered() {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag())
				.putExtra(NfcAdapter.EXTRA_ID, id);
	}

	private byte[] answer(byte[] cmd) {
		switch (cmd[0] & 0xFF) {
			case 0xE0: // RATS
				return new byte[] { 0x05, 0x72, (byte) 0x80, 0x57, 0x00 };
			case 0x51: // READ64B
				return readLocked ? new byte[] { NAK } : pages[cmd[1] & 0xFF].clone();
			case 0xC2: // DESELECT
				return new byte[] { (byte) 0xC2 };
			default:
				return new byte[] { NAK };
		}
	}

	/** NfcA over a stand-in card: transceive is answered by the card with the tag's id. */
	@Implements(NfcA.class)
	public static class ShadowNfcA extends ShadowBasicTagTechnology {
		@RealObject
		private NfcA realNfcA;

		@Implementation
		protected byte[] transceive(byte[] data) {
			return CARDS.get(Arrays.toString(realNfcA.getTag().getId())).answer(data);
		}

		@Implementation
		protected int getMaxTransceiveLength() {
			return 253;
		}

		/** The card answers at once: no timeout to keep. */
		@Implementation
		protected void setTimeout(int timeout) {
		}
	}
}
