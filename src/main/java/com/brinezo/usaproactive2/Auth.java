package com.brinezo.usaproactive2;

import android.os.Handler;
import android.os.Looper;

/**
 * The user's cloud id (lid) and account record. For now getLid answers with the lid in hand:
 * Auth.lid stays as it is (MainActivity sets it from PhoneSetting.lid) and the callback runs
 * later on the main thread, as callers expect (CloudStorage.initCloud creates its handler
 * after asking); setAuthRecord only logs the record.
 */
public class Auth {
	public static Auth mAuth;
	public static String lid;

	private Handler handler;

	public void initAuth() {
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * mac comes as "AABBCCDDEEFF" or "0xAABBCCDDEEFF".
	 */
	public void getLid(String mac, String userName, Runnable callback) {
		Common.printToast("Auth: lid " + lid + " for " + mac + "/" + userName);
		if (callback != null) {
			if (handler == null) initAuth();
			handler.post(callback);
		}
	}

	/**
	 * record: {'UID':..,'NAME':..,'EMAIL':..,'UID_TYPE':..,'DID':..} from a social sign-in.
	 */
	public void setAuthRecord(String record) {
		Common.printToast("Auth record: " + record);
	}
}
