package com.melrevik.appsys.nfctag.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede) in CBC mode with PKCS5 padding, as the Wi-Fi tags store an encrypted password.
 * The key is 24 bytes (K1 K2 K3), the IV 8 bytes.
 */
public class Des3 {

	public static byte[] des3EncodeCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return des3CBC(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	public static byte[] des3DecodeCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return des3CBC(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private static byte[] des3CBC(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
