package com.brinezo.usaproactive2;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's cloud id (lid) and account record, kept by the cloud server that CloudStorage talks
 * to (same address, same form POST). getLid asks the server for the lid of a device and user,
 * sets Auth.lid and runs the callback later on the main thread (CloudStorage.initCloud creates
 * its handler after asking); when the server cannot be reached, lid stays and the callback does
 * not run, as with CloudStorage's requests.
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
	public void getLid(String mac, String userName, final Runnable callback) {
		if (handler == null) initAuth();
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "lid"));
		pairs.add(new BasicNameValuePair("mac", mac.replaceFirst("^0[xX]", "").replace(":", "").toUpperCase()));
		pairs.add(new BasicNameValuePair("name", userName));
		final String url = CloudStorage.getBaseURL() + "YOUR_API_KEY" + "/";
		new Thread(new Runnable() {
			public void run() {
				String answer = post(url, pairs);
				if (answer == null) return;
				lid = answer.trim();
				Common.printToast("Auth: lid " + lid);
				if (callback != null) handler.post(callback);
			}
		}).start();
	}

	/**
	 * record: the JSON object {"UID":..,"NAME":..,"EMAIL":..,"UID_TYPE":..,"DID":..} of a social sign-in.
	 */
	public void setAuthRecord(String record) {
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "auth"));
		pairs.add(new BasicNameValuePair("json", record));
		final String url = CloudStorage.getBaseURL() + "YOUR_API_KEY" + "/";
		new Thread(new Runnable() {
			public void run() {
				if (post(url, pairs) != null) Common.printToast("Auth record stored");
			}
		}).start();
	}

	/**
	 * The server's answer, or null (with a toast) when it cannot be reached or refuses.
	 */
	private static String post(String url, List<NameValuePair> pairs) {
		HttpClient httpclient = Common.mCloudStorage.getNewHttpClient();
		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) return EntityUtils.toString(response.getEntity());
			Common.printToast(Common.mActivity.getString(R.string.CS_CANNOT_ACCESS_CLOUD_SERVICE)
					+ ":" + response.getStatusLine().getStatusCode());
		} catch (IOException e) {
			Common.printToast("Auth: IOException, " + e.getMessage());
		}
		return null;
	}
}
