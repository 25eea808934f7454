package com.melrevik.appsys.nfctag.nfc.wifi;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.melrevik.appsys.nfctag.nfc.base.BaseInfo;
import com.melrevik.appsys.nfctag.nfc.base.Const;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Wi-Fi network on a tag: one MIME record application/vnd.wfa.wsc holding a Wi-Fi Simple
 * Configuration credential (attributes of 2-byte id, 2-byte length, big-endian), followed by this
 * tool's own attribute KEY_PROTECTION telling how the network key is stored: 0 plain text,
 * 1 3DES under the app key as hex text, 2 3DES under a key derived from the tag id.
 */
public class WifiInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 4310961286354920716L;
	private static final String WIFI_RTD = "application/vnd.wfa.wsc";

	private static final int CREDENTIAL = 0x100E;
	private static final int NETWORK_INDEX = 0x1026;
	private static final int SSID = 0x1045;
	private static final int AUTH_TYPE = 0x1003;
	private static final int ENCRYPT_TYPE = 0x100F;
	private static final int NETWORK_KEY = 0x1027;
	private static final int MAC_ADDRESS = 0x1020;
	private static final int KEY_PROTECTION = 0x10FF;

	// WSC authentication types
	private static final int AUTH_OPEN = 0x0001;
	private static final int AUTH_WPA2_PSK = 0x0020;

	private String ssid;
	// the network key as stored on the tag (see isEncryptPwd)
	private byte[] password;
	// Const.WIFI_ENCRYPT_TYPE_*
	private int type;
	private int encryptPwd;

	public WifiInfo(String ssid, byte[] password, int type, int encryptPwd) {
		this.ssid = ssid;
		this.password = password;
		this.type = type;
		this.encryptPwd = encryptPwd;
	}

	public String getSsid() {
		return ssid;
	}

	public byte[] getPassword() {
		return password;
	}

	public int getType() {
		return type;
	}

	public int isEncryptPwd() {
		return encryptPwd;
	}

	public static BaseInfo.Creator<WifiInfo> CREATOR = new BaseInfo.Creator<WifiInfo>() {

		@Override
		public WifiInfo createFromNdefRecord(NdefRecord record) throws UnsupportedEncodingException, FormatException {
			if (record == null || record.getTnf() != NdefRecord.TNF_MIME_MEDIA
					|| !Arrays.equals(record.getType(), WIFI_RTD.getBytes())) {
				return null;
			}
			byte[] payload = record.getPayload();
			byte[] credential = findAttribute(payload, CREDENTIAL);
			if (credential == null) {
				throw new FormatException("no credential");
			}
			byte[] ssid = findAttribute(credential, SSID);
			byte[] key = findAttribute(credential, NETWORK_KEY);
			byte[] encrypt = findAttribute(credential, ENCRYPT_TYPE);
			byte[] protection = findAttribute(payload, KEY_PROTECTION);
			if (ssid == null || encrypt == null || encrypt.length != 2) {
				throw new FormatException("incomplete credential");
			}
			// the WSC encryption type is a mask (None 1, WEP 2, TKIP 4, AES 8; routers write 0x000C
			// for WPA/WPA2): AES or TKIP is WPA, else WEP, else none
			int mask = ((encrypt[0] & 0xFF) << 8) | (encrypt[1] & 0xFF);
			int type = (mask & 0x000C) != 0 ? Const.WIFI_ENCRYPT_TYPE_WPA
					: (mask & 0x0002) != 0 ? Const.WIFI_ENCRYPT_TYPE_WEP : Const.WIFI_ENCRYPT_TYPE_NONE;
			return new WifiInfo(new String(ssid, "utf-8"), key == null ? new byte[0] : key, type,
					protection == null || protection.length == 0 ? 0 : protection[0]);
		}
	};

	/**
	 * @return the value of the first attribute with this id, or null
	 */
	private static byte[] findAttribute(byte[] data, int id) throws FormatException {
		int pos = 0;
		while (pos + 4 <= data.length) {
			int t = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			pos += 4;
			if (pos + len > data.length) {
				throw new FormatException("attribute longer than record");
			}
			if (t == id) {
				return Arrays.copyOfRange(data, pos, pos + len);
			}
			pos += len;
		}
		return null;
	}

	private static void writeAttribute(ByteArrayOutputStream out, int id, byte[] value) {
		out.write(id >> 8);
		out.write(id);
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	@Override
	public NdefMessage convertToNdefMessage() {
		if (ssid == null || ssid.length() == 0 || password == null) {
			return null;
		}
		byte[] ssidBytes;
		try {
			ssidBytes = ssid.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		int auth = (type == Const.WIFI_ENCRYPT_TYPE_WPA) ? AUTH_WPA2_PSK : AUTH_OPEN;
		ByteArrayOutputStream credential = new ByteArrayOutputStream();
		writeAttribute(credential, NETWORK_INDEX, new byte[] { 1 });
		writeAttribute(credential, SSID, ssidBytes);
		writeAttribute(credential, AUTH_TYPE, new byte[] { (byte) (auth >> 8), (byte) auth });
		writeAttribute(credential, ENCRYPT_TYPE, new byte[] { (byte) (type >> 8), (byte) type });
		writeAttribute(credential, NETWORK_KEY, password);
		writeAttribute(credential, MAC_ADDRESS, new byte[] { -1, -1, -1, -1, -1, -1 });
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writeAttribute(payload, CREDENTIAL, credential.toByteArray());
		writeAttribute(payload, KEY_PROTECTION, new byte[] { (byte) encryptPwd });
		NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, WIFI_RTD.getBytes(), new byte[0],
				payload.toByteArray());
		return new NdefMessage(new NdefRecord[] { rec });
	}

	@Override
	public String toString() {
		String security = type == Const.WIFI_ENCRYPT_TYPE_WPA ? "WPA/WPA2"
				: type == Const.WIFI_ENCRYPT_TYPE_WEP ? "WEP" : "None";
		String pwd = encryptPwd == 0 ? new String(password) : "(3DES encrypted)";
		return "SSID: " + ssid + "\r\nSecurity: " + security + "\r\nPassword: " + pwd;
	}
}
