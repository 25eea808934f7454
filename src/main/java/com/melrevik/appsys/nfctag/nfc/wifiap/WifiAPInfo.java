/*
 * Holds a hotspot's name, password and security type and turns them into, or reads them from, one
 * text record. convertToNdefMessage builds the TAG_WIFI_AP marker followed by SSID, password and
 * type TLVs and passes it to writeTextRecord. CREATOR reverses this and returns null when the
 * marker is absent.
 */
package com.melrevik.appsys.nfctag.nfc.wifiap;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.melrevik.appsys.nfctag.nfc.base.BaseInfo;
import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.google.common.primitives.Bytes;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Portable hotspot on a tag: an RTD_TEXT record whose text is TAG_WIFI_AP (10 07) followed by the
 * TLVs (1-byte type, 1-byte length) SSID, password and security type (Const.WIFI_ENCRYPT_TYPE_*).
 */
public class WifiAPInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = -2645069123514987790L;

	private String ssid;
	private String pwd;
	private int type;

	public WifiAPInfo(String ssid, String pwd, int type) {
		this.ssid = ssid;
		this.pwd = pwd;
		this.type = type;
	}

	public String getSsid() {
		return ssid;
	}

	public String getPwd() {
		return pwd;
	}

	public int getType() {
		return type;
	}

	static String typeName(int type) {
		return type == Const.WIFI_ENCRYPT_TYPE_NONE ? "Open" : "WPA2 PSK";
	}

	public static BaseInfo.Creator<WifiAPInfo> CREATOR = new BaseInfo.Creator<WifiAPInfo>() {

		@Override
		public WifiAPInfo createFromNdefRecord(NdefRecord record) throws UnsupportedEncodingException, FormatException {
			byte[] payload = record.getPayload();
			// The low six bits of the status byte give the language code length, so status 0x02
			// ("en") puts the text at index 3.
			byte[] text = Arrays.copyOfRange(payload, (payload[0] & 0x3F) + 1, payload.length);
			if (text.length < 2 || text[0] != TAG_WIFI_AP[0] || text[1] != TAG_WIFI_AP[1]) {
				return null;
			}
			// These defaults stand when the TLVs are absent; ssid stays null so a missing name can
			// be detected.
			WifiAPInfo info = new WifiAPInfo(null, "", Const.WIFI_ENCRYPT_TYPE_NONE);
			// Each step skips the type byte, the length byte and the value, so a 4-byte SSID moves
			// i on by 6.
			for (int i = 2; i < text.length; i += 2 + text[i + 1]) {
				byte[] value = parseTLV(text, i, text[i]);
				if (value == null) {
					throw new FormatException("bad TLV at " + i);
				}
				if (text[i] == TAG_WIFI_AP_SSID) {
					info.ssid = new String(value, "utf-8");
				} else if (text[i] == TAG_WIFI_AP_PWD) {
					info.pwd = new String(value, "utf-8");
				} else if (text[i] == TAG_WIFI_AP_TYPE && value.length == 1) {
					info.type = value[0];
				}
			}
			if (info.ssid == null) {
				throw new FormatException("no SSID");
			}
			return info;
		}
	};

	@Override
	public NdefMessage convertToNdefMessage() {
		if (ssid == null || ssid.length() == 0 || pwd == null) {
			return null;
		}
		try {
			byte[] ssidBytes = ssid.getBytes("utf-8");
			byte[] pwdBytes = pwd.getBytes("utf-8");
			// Each length is cast to one byte, matching the one-byte length the reader expects.
			byte[] text = Bytes.concat(TAG_WIFI_AP,
					new byte[] { TAG_WIFI_AP_SSID, (byte) ssidBytes.length }, ssidBytes,
					new byte[] { TAG_WIFI_AP_PWD, (byte) pwdBytes.length }, pwdBytes,
					new byte[] { TAG_WIFI_AP_TYPE, 1, (byte) type });
			return writeTextRecord(text, ENGLISH);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "SSID: " + ssid + "\r\nPassword: " + pwd + "\r\nSecurity: " + typeName(type);
	}
}
