package com.melrevik.appsys.nfctag.nfc.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts the Intent handed in its "launchIntent" extra (an app's main activity, or its page in the
 * market) from a task of its own, then closes.
 */
public class NfcRootActivity extends Activity {
	private static final String TAG = "NfcRootActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchIntent = getIntent().getParcelableExtra("launchIntent");
		if (launchIntent != null) {
			try {
				startActivity(launchIntent);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "nothing handles " + launchIntent);
			}
		}
		finish();
	}
}
