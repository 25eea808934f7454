/*
 * Drives an NFC-A tag through a one-byte-opcode command set: password authentication, reading and
 * writing 64-byte pages, and reading and writing two kinds of lock data. get() wraps a Tag only if
 * it supports NfcA and has a UID of at least two bytes. connect() opens the NfcA link and sends a
 * RATS frame, and close() sends a DESELECT before closing, so every command method needs a prior
 * connect(). Each command puts its opcode first, transceives, logs both frames, and turns an empty
 * or NAK-led response into an IOException; writes and authentication also reject any first byte
 * other than ACK.
 */
package com.melrevik.nfcEeprom;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class FM328DMTech implements TagTechnology {
	private static final String TAG = "com.melrevik.nfcEeprom.FM24NCXXTx";

	NfcA mNfcA;

	static final byte FM_IC_MANUFACTURER_ID = 0x1D;

	static final byte[] ISO_4_CMD_RATS  = {(byte) 0xE0,(byte)0x80};

	//responses
	static final byte ACK = 0x0A;
	/**
	 * Only the first response byte is compared with ACK and NAK.
	 */
	static final byte NAK = (byte) 0xB2;

	//DM cmd-set
	static final byte DM_CMD_RF_PWD_AUTH  = 0x40;
	static final byte DM_CMD_READ_RF_DATA_RD_LOCK  = 0x6A;//106
	static final byte DM_CMD_READ_RF_DATA_WR_LOCK  = 0x6C;//108
	static final byte DM_CMD_WRITE_RF_DATA_RD_LOCK = 0x7F;
	static final byte DM_CMD_WRITE_RF_DATA_WR_LOCK = 0x7E;
	static final byte DM_CMD_READ_64B = 0x51;
	static final byte DM_CMD_WRITE_64B = 0x54;

	static final int PAGE_SIZE = 64;
	static final int PWD_SIZE = 4;
	static final int BLOCK_SIZE = 4;
	static final int PACK_SIZE = 2;

	/**
	 * Returns null, not an exception, when the tag lacks NfcA or its UID is shorter than two
	 * bytes, so callers must null-check.
	 */
	public static FM328DMTech get(Tag tag) {
		if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.NfcA"))
			return null;

		Log.d(TAG, "Atag txrxsize" + NfcA.get(tag).getMaxTransceiveLength());
		byte[] ID = tag.getId();

		if (ID.length < 2) {
			Log.e(TAG, "Incorrect UID length");
			return null;
		}else
			return new FM328DMTech(NfcA.get(tag));
	}

	private FM328DMTech(NfcA nfcA) {
		mNfcA = nfcA;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, e.g.
	 * {(byte)0xE0, 0x05} gives "e005".
	 */
	String toHexString(byte[] bytes) {
		String s = new String();
		for (int i = 0; i < bytes.length; i++)
			s += String.format("%02x", bytes[i]);
		return s;
	}

	/** timeout related helper functions **/
	int fwiToMilliseconds(int fwi) {
		// Integer division against the 13.56 MHz carrier in kHz, e.g. fwi=4 gives 65536/13560 = 4,
		// plus 1 = 5 ms. The int product overflows from fwi=19 on.
		return ( 4096*(1<<fwi ) ) / 13560 + 1;
	}

	//ISO 14443-4 level activation via RATS/ATS
	private void activateLayer4() throws IOException {
		Log.d(TAG, "Transmitting RATS: " + toHexString(ISO_4_CMD_RATS));
		Log.d(TAG, "Received ATS: " + toHexString(mNfcA.transceive(ISO_4_CMD_RATS)));


		// The timeout is set only after the RATS exchange, so RATS itself runs under the NfcA
		// default timeout.
		mNfcA.setTimeout(50);
	}

	@Override
	public void connect() throws IOException {
		//lets connect to nfc-a first
		mNfcA.connect();
		activateLayer4();
	}

	@Override
	public void close() throws IOException {
		byte[] abCmd = {(byte) 0xc2};	//DESELECT
		Log.d(TAG, "Transmitting S(DESELECT): " + toHexString(abCmd));
		try {
			Log.d(TAG, "Received S(DESELECT) response: " + toHexString(mNfcA.transceive(abCmd)));
		} catch (IOException e) {
			//a failed DESELECT is ignored; the connection is closed anyway
		}
		mNfcA.close();
	}

	/**
	 * Repeats the full DESELECT, close, connect and RATS sequence, so the layer-4 activation is
	 * redone.
	 */
	public void reconnect() throws IOException {
		close();
		connect();
	}

	public void setTimeout(int timeout) throws IOException {
		mNfcA.setTimeout(timeout);
	}

	/* tag info api */
	@Override
	public Tag getTag(){
		return mNfcA.getTag();
	}

	@Override
	public boolean isConnected(){
		return mNfcA.isConnected();
	}



	/**
	 * Returns the whole response unchanged, with no length check, unlike readPage.
	 */
	public byte[] readRFDataRDLock() throws IOException {
		byte[] abCmd = new byte[1];
		abCmd[0] = DM_CMD_READ_RF_DATA_RD_LOCK;

		Log.d(TAG, "Transmitting P [READ_RF_DATA_RD_LOCK (6Ah)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx READ_RF_DATA_RD_LOCK failed : NULL response");

		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx READ_RF_DATA_RD_LOCK failed : NAK response");

		return abRsp;

	}

	public byte[] readRFDataWRLock() throws IOException {
		byte[] abCmd = new byte[1];
		abCmd[0] = DM_CMD_READ_RF_DATA_WR_LOCK;

		Log.d(TAG, "Transmitting P [READ_RF_DATA_WR_LOCK (6Ch)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx READ_RF_DATA_WR_LOCK failed : NULL response");

		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx READ_RF_DATA_WR_LOCK failed : NAK response");

		return abRsp;
	}

	/**
	 * The frame is always 33 bytes: a lockData array shorter than 32 bytes leaves trailing zeros,
	 * while a longer one makes arraycopy throw an IndexOutOfBoundsException, and a null one a
	 * NullPointerException.
	 */
	public void writeRFDataRDLock(byte[] lockData) throws IOException {
		//send the first byte as CMD and follow it by lockData to the nfc card
		byte[] abCmd = new byte[1+32];
		abCmd[0] = DM_CMD_WRITE_RF_DATA_RD_LOCK;
		System.arraycopy(lockData, 0, abCmd, 1, lockData.length);

		Log.d(TAG, "Transmitting P [WRITE_RF_DATA_RD_LOCK (7Fh)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : NULL response");

		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : NAK response");

		if(abRsp[0] != ACK)
			throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : Unknown response");

	}

	/**
	 * Same framing and checks as writeRFDataRDLock, differing only in the opcode sent.
	 */
	public void writeRFDataWRLock(byte[] lockData) throws IOException {
		//send the first byte as CMD and follow it by lockData to the nfc card
		byte[] abCmd = new byte[1+32];
		abCmd[0] = DM_CMD_WRITE_RF_DATA_WR_LOCK;
		System.arraycopy(lockData, 0, abCmd, 1, lockData.length);

		Log.d(TAG, "Transmitting P [WRITE_RF_DATA_WR_LOCK (7Eh)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : NULL response");

		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : NAK response");

		if(abRsp[0] != ACK)
			throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : Unknown response");

	}

	public void rfPWDAuth(byte[] pwd) throws IOException {

		// Checked before anything is sent, so a wrong-length password never reaches the tag.
		if( pwd == null || pwd.length != PWD_SIZE){
			throw new IOException("invalid pwd.length");
		}

		byte[] abCmd = new byte[1+PWD_SIZE];
		abCmd[0] = DM_CMD_RF_PWD_AUTH;
		System.arraycopy(pwd, 0, abCmd, 1, pwd.length);

		Log.d(TAG, "Transmitting P [RF_PWD_AUTH (40h)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx RF_PWD_Auth failed : NULL response");

		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx RF_PWD_Auth failed : NAK response");

		if(abRsp[0] != ACK)
			throw new IOException("FM24NC128Tx RF_PWD_Auth failed : Unknown response");

	}

	/**
	 * Only the low eight bits of page are sent, so page 256 addresses the same page as 0.
	 */
	public byte[] readPage(int page) throws IOException {
		byte[] abCmd = new byte[2];
		abCmd[0] = DM_CMD_READ_64B;
		abCmd[1] = (byte)page;

		Log.d(TAG, "Transmitting P [READ64B (51h)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx EEPROM read failed : NULL response");

		// NAK is tested before length, so a one-byte NAK reply is reported as a NAK and not as a
		// length error.
		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx EEPROM read failed : NAK response");

		// A successful reply is exactly the 64 data bytes, with no status byte before them.
		if(abRsp.length != PAGE_SIZE)
			throw new IOException("FM24NC128Tx EEPROM read failed : Incorrect length response");

		return abRsp;

	}

	/**
	 * The frame is 66 bytes: opcode, the page truncated to one byte, then the 64 data bytes.
	 */
	public void writePage(int page, byte[] data) throws IOException {

		if( data == null || data.length != PAGE_SIZE){
			throw new IOException("invalid weight.length");
		}

		byte[] abCmd = new byte[2+PAGE_SIZE];
		abCmd[0] = DM_CMD_WRITE_64B;
		abCmd[1] = (byte)page;
		System.arraycopy(data, 0, abCmd, 2, PAGE_SIZE);

		Log.d(TAG, "Transmitting P [WRITE64B (54h)]" + toHexString(abCmd));
		byte[] abRsp = mNfcA.transceive(abCmd);
		Log.d(TAG, "Received:" + toHexString(abRsp));

		if(abRsp == null || abRsp.length == 0)
			throw new IOException("FM24NC128Tx EEPROM write failed : NULL response");

		if(abRsp[0] == NAK)
			throw new IOException("FM24NC128Tx EEPROM write failed : NAK response");

		// A reply that is neither NAK nor ACK also fails, so the method returns normally only when
		// the tag acknowledges the write.
		if(abRsp[0] != ACK)
			throw new IOException("FM24NC128Tx EEPROM write failed : Unknown response");

	}


}
