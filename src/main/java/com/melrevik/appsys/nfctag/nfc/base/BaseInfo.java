/*
 * Reads and writes the byte layouts this app keeps in NDEF records. Subclasses build their
 * NdefMessage in convertToNdefMessage, and a Creator rebuilds an instance from a record. The
 * static helpers pull type-length-value fields out of raw bytes, with either a one-byte or a
 * two-byte length, and return null instead of throwing on bad input. The tag fields alias Const's
 * arrays and repeat its byte values, so both places have to change together.
 */
package com.melrevik.appsys.nfctag.nfc.base;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import cn.com.fmsh.util.FM_Bytes;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 *
 * 标签信息基类
 *
 */
public abstract class BaseInfo {

    /**
     * Builds one instance from a single NdefRecord; any decoding failure comes out as one of the
     * declared checked exceptions.
     */
    public interface Creator<T> {
        T createFromNdefRecord(NdefRecord record)
                throws UnsupportedEncodingException, FormatException,
                IOException, VCardException;
    }

    /**
     * The layout is a type byte, a length byte, then the value. The length byte is signed, so 0x80
     * and above read as negative and are rejected, which caps a value at 127 bytes. Example:
     * {0x01, 0x03, 'a', 'b', 'c'} at start 0 gives ll 3, which exactly fits, so 3 bytes come back;
     * ll 4 gives null, and ll 0 gives an empty array.
     */
    public static byte[] parseTLV(byte[] tlv, int start, byte type) {
        if (tlv == null || start < 0 || start + 1 >= tlv.length) {
            return null;
        }
        if (tlv[start] != type) {
            return null;
        } else {
            // 长度为单字节
            int ll = tlv[start + 1];
            if (ll < 0 || ll > tlv.length - (start + 2)) {
                return null;
            }
            return Arrays.copyOfRange(tlv, start + 2, start + 2 + ll);
        }
    }

    /**
     * Works like parseTLV, but the two bytes after the type become the length through
     * FM_Bytes.bytesToInt, and the value starts at start + 3. A negative length or one that runs
     * past the array end gives null.
     */
    public static byte[] parseLongTLV(byte[] tlv, int start, byte type) {
        if (tlv == null || start < 0 || start + 2 >= tlv.length) {
            return null;
        }
        if (tlv[start] != type) {
            return null;
        } else {
            // 长度为两字节
            byte[] l = {
                    tlv[start + 1], tlv[start + 2]
            };
            int len = FM_Bytes.bytesToInt(l);
            if (len < 0 || len > tlv.length - (start + 3)) {
                return null;
            }
            return Arrays.copyOfRange(tlv, start + 3, start + 3 + len);
        }
    }

    public static final byte[] TAG_RING = Const.TAG_RING;
    public static final byte TAG_RING_NAME = 0x1;

    public static final byte[] TAG_SCREEN = Const.TAG_SCREEN;
    public static final byte TAG_SCREEN_NAME = 0x1;

    public static final byte[] TAG_ALARM = Const.TAG_ALARM;
    public static final byte TAG_ALARM_PERIOD = 0x2;
    public static final byte TAG_ALARM_TIME = 0x3;
    public static final byte TAG_ALARM_ACTION = 0x1;
    public static final byte TAG_RING_MODE = 0x2;

    public static final byte[] TAG_SMS = Const.TAG_SMS;
    public static final byte TAG_SMS_NAME = 0x1;
    public static final byte TAG_SMS_NUMBER = 0x2;
    public static final byte TAG_SMS_CONTENT = 0x3;

    public static final byte[] TAG_WIFI_AP = Const.TAG_WIFI_AP;
    public static final byte TAG_BRIGHTNESS = 0x2;
    public static final byte TAG_AUTO_ADJUST = 0x3;
    // SSID
    public static final byte TAG_WIFI_AP_SSID = 0x1;
    // 密碼
    public static final byte TAG_WIFI_AP_PWD = 0x2;
    // 加密方式
    public static final byte TAG_WIFI_AP_TYPE = 0x3;

    public static final byte[] TAG_MULTI = Const.TAG_MULTI;
    public static final byte TAG_MULTI_NAME = 0x11;
    public static final byte TAG_MULTI_BT = 0x13;
    public static final byte TAG_MULTI_WIFI = 0x12;
    public static final byte TAG_MULTI_AIR = 0x14;
    public static final byte TAG_MULTI_RING_MODE = 0x16;
    public static final byte TAG_MULTI_DATA = 0x15;
    public static final byte TAG_MULTI_PKG_STARTER = 0x1F; // 啟動包名
    public static final byte TAG_MULTI_PKG = 0x17; // 包名

    // CHINESE 表示用戶當前數據的語言
    public static final int CHINESE = 0;
    public static final int ENGLISH = 1;

    public abstract NdefMessage convertToNdefMessage();

    // 传进来的是一段TLV数据比如可能是{TAG53,4F, LEN02, DATA 08 00, ......}
    protected static byte[] get2ByteTag(byte[] tlv, int start) {
        // The checks against start are left to getByteFromTag, which gives null when fewer than
        // two bytes remain from start.
        if (tlv != null && tlv.length >= 2) {
            return getByteFromTag(tlv, start, 2);
        } else {
            return null;
        }
    }

    protected static byte[] getByteFromTag(byte[] tlv, int start, int length) {
        byte[] tag;
        // Still demands an array of at least two bytes, even when length is 0 or 1. Example: a
        // 5-byte array with start 4 and length 2 fails, since 2 > 5 - 4, so null is returned.
        if (tlv != null && tlv.length >= 2 && start >= 0 && length >= 0
                && length <= tlv.length - start) {
            tag = new byte[length];
            for (int i = 0; i < length; i++)
                tag[i] = tlv[start + i];
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Null or empty text gives null. Otherwise the bytes are appended unchanged, so the caller
     * must pass text that is already encoded.
     */
    protected NdefMessage writeTextRecord(byte[] text, int language) {
        if (text == null || text.length <= 0) {
            return null;
        }
        byte[] languageCode;
        byte[] payload;
        switch (language) {
            case CHINESE:
                // Under the NDEF Text record format, the leading 0x02 has bit 7 clear, marking
                // UTF-8, and holds the language code length 2 in its low bits. Any language value
                // other than ENGLISH gets the same code as CHINESE. Example: 5 text bytes make an
                // 8-byte payload.
                languageCode = new byte[] {
                        0x02, 0x7A, 0x68
                };
                break;
            case ENGLISH:
                languageCode = new byte[] {
                        0x02, 0x65, 0x6E
                };
                break;
            default:
                languageCode = new byte[] {
                        0x02, 0x7A, 0x68
                };
        }
        payload = Bytes.concat(languageCode, text);
        NdefRecord nr = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0],
                payload);
        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[] {
                nr
        });
        // Prints the whole encoded message as hex to standard output on every call.
        System.out.println("Info in NdefMessage is:"
                + FM_Bytes.bytesToHexString(ndefMessage.toByteArray()));
        return ndefMessage;
    }

}
