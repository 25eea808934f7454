package com.melrevik.appsys.nfctag.nfc;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for an NFC Forum tag (NfcA with NDEF) under Robolectric, which has no NFC service: it
 * holds the tag's NDEF message the way the tag's memory does. tag() is the android.nfc.Tag the phone
 * hands over when the tag is put on it (the message read at discovery); discovered() and
 * ndefDiscovered() are the intents the phone's NFC service sends (foreground dispatch, and the
 * dispatch to the activity whose manifest filter matches the first record). ShadowNdef makes
 * Ndef.writeNdefMessage store into that memory; tests enable it with
 * {@code @Config(shadows = StandInNdefTag.ShadowNdef.class)}.
 */
public class StandInNdefTag {
	private static final int TECH_NFC_A = 1;
	private static final int TECH_NDEF = 6;
	private static final int NDEF_TYPE_2 = 2;
	private static final int STATE_READ_ONLY = 1;
	private static final int STATE_READ_WRITE = 2;
	private static final Map<String, StandInNdefTag> TAGS = new HashMap<String, StandInNdefTag>();

	private final byte[] id;
	private final int maxSize;
	private final boolean writable;
	private NdefMessage message;

	public StandInNdefTag(byte[] id, int maxSize, boolean writable) {
		this.id = id;
		this.maxSize = maxSize;
		this.writable = writable;
		TAGS.put(Arrays.toString(id), this);
	}

	public NdefMessage getMessage() {
		return message;
	}

	public void setMessage(NdefMessage message) {
		this.message = message;
	}

	public Tag tag() {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", message);
		ndef.putInt("ndefmaxlength", maxSize);
		ndef.putInt("ndefcardstate", writable ? STATE_READ_WRITE : STATE_READ_ONLY);
		ndef.putInt("ndeftype", NDEF_TYPE_2);
		try {
			return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
					.invoke(null, id, new int[] { TECH_NFC_A, TECH_NDEF }, new Bundle[] { nfcA, ndef }, 1L);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What foreground dispatch hands to the screen in front. */
	public Intent discovered() {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag())
				.putExtra(NfcAdapter.EXTRA_ID, id);
	}

	/** What the NFC service sends for the tag's first record when no screen has foreground dispatch. */
	public Intent ndefDiscovered() {
		NdefRecord first = message.getRecords()[0];
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		if (first.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
			intent.setData(Uri.parse("vnd.android.nfc://ext/" + new String(first.getType()).toLowerCase(Locale.ROOT)));
		} else if (first.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(first.getType(), NdefRecord.RTD_TEXT)) {
			intent.setType("text/plain");
		} else {
			intent.setType(new String(first.getType()).toLowerCase(Locale.ROOT));
		}
		return intent.putExtra(NfcAdapter.EXTRA_TAG, tag()).putExtra(NfcAdapter.EXTRA_ID, id)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
	}

	/** Ndef over a stand-in tag: writing stores the message in the tag with the same id. */
	@Implements(Ndef.class)
	public static class ShadowNdef extends ShadowBasicTagTechnology {
		@RealObject
		private Ndef realNdef;

		@Implementation
		protected void writeNdefMessage(NdefMessage msg) {
			TAGS.get(Arrays.toString(realNdef.getTag().getId())).message = msg;
		}
	}
}
