/*
 * Stand-in for the FMSH byte utilities (an outside library that no registry serves).
 * Only the members that the NFC code calls: hex text, unsigned integers and in-place reversal.
 */
package cn.com.fmsh.util;

public class FM_Bytes {

	public static String bytesToHexString(byte[] bytes) {
		return bytesToHexString(bytes, "", "");
	}

	/** Each byte as before + two upper-case hex digits + after, the last byte included. */
	public static String bytesToHexString(byte[] bytes, String before, String after) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(before).append(String.format("%02X", b & 0xFF)).append(after);
		}
		return sb.toString();
	}

	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	/** Unsigned, most significant byte first. */
	public static int bytesToInt(byte[] bytes) {
		return bytesToInt(bytes, true);
	}

	/** Unsigned; bigEndian false reads the lowest byte first. */
	public static int bytesToInt(byte[] bytes, boolean bigEndian) {
		int ret = 0;
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[bigEndian ? i : bytes.length - 1 - i] & 0xFF;
			ret = (ret << 8) | b;
		}
		return ret;
	}

	public static void reverse(byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte t = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = t;
		}
	}
}
