package com.melrevik.appsys.nfctag.nfc.wifi;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import cn.com.fmsh.util.FM_Bytes;

import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.NfcBaseActivity;
import com.melrevik.appsys.nfctag.util.Des3;
import com.brinezo.usaproactive2.R;
import com.google.common.primitives.Bytes;

import java.util.Arrays;

/**
 * Form for a Wi-Fi tag: network name, password, security, and how the password is kept on the tag
 * (plain, 3DES under the app key, 3DES under a key made from the tag id).
 */
public class WifiActivity extends NfcBaseActivity {
	private static final String TAG = "WifiActivity";
	// encryptMode spinner positions
	private static final int[] TYPES = { Const.WIFI_ENCRYPT_TYPE_NONE, Const.WIFI_ENCRYPT_TYPE_WEP, Const.WIFI_ENCRYPT_TYPE_WPA };

	private EditText ssid;
	private EditText password;
	private Spinner encryptMode;
	private Spinner pwdMode;
	private ImageView ssidError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_main);
		ssid = (EditText) findViewById(R.id.ssid);
		password = (EditText) findViewById(R.id.password);
		encryptMode = (Spinner) findViewById(R.id.encryptMode);
		pwdMode = (Spinner) findViewById(R.id.actionType);
		ssidError = (ImageView) findViewById(R.id.ssidError);
		((Button) findViewById(R.id.submit)).setOnClickListener(submitListener);
		((Button) findViewById(R.id.write)).setOnClickListener(writeListener);
		((ImageView) findViewById(R.id.return_img11)).setOnClickListener(returnOnClickListener);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// a password kept under the tag's key is encrypted again for the tag now in the field
		if (baseInfo != null) {
			checkBaseInfo();
		}
	}

	/**
	 * @return 0 valid, 1 no SSID, 2 SSID longer than 32 characters
	 */
	@Override
	protected int checkBaseInfo() {
		String ssidValue = ssid.getText().toString().trim();
		if (ssidValue.length() == 0) {
			ssidError.setVisibility(View.VISIBLE);
			return Const.FIELD_INVALID;
		}
		if (ssidValue.length() > 32) {
			return Const.FIELD_TOO_LONG;
		}
		ssidError.setVisibility(View.INVISIBLE);
		int mode = pwdMode.getSelectedItemPosition();
		byte[] pwd = password.getText().toString().getBytes();
		try {
			if (mode == 1) {
				pwd = FM_Bytes.bytesToHexString(Des3.des3EncodeCBC(Const.DES3_KEY, Const.IV, pwd)).getBytes("utf-8");
			} else if (mode == 2) {
				// no tag yet: nothing to write until one is put in the field
				pwd = tagId == null ? null : Des3.des3EncodeCBC(tagKey(tagId), Const.NEW_IV, pwd);
			}
		} catch (Exception e) {
			Log.e(TAG, "encrypting the password", e);
			pwd = null;
		}
		baseInfo = new WifiInfo(ssidValue, pwd, TYPES[encryptMode.getSelectedItemPosition()], mode);
		return Const.SUCCESS;
	}

	/**
	 * The key TagExecutor decrypts with: the first 4 bytes of the tag id, Const.NEW_DES3_KEY_APPENDIX,
	 * then its first 8 bytes again.
	 */
	private static byte[] tagKey(byte[] id) {
		byte[] k = Bytes.concat(id.length > 4 ? Arrays.copyOf(id, 4) : id, Const.NEW_DES3_KEY_APPENDIX);
		return Bytes.concat(k, Arrays.copyOfRange(k, 0, 8));
	}

	@Override
	public void onResume() {
		super.onResume();
		// opened from the tag info screen: the tag and its network come with the intent
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getSerializable("baseinfo") instanceof WifiInfo) {
			WifiInfo info = (WifiInfo) bundle.getSerializable("baseinfo");
			Parcelable parcelableTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (parcelableTag != null) {
				tag = (Tag) parcelableTag;
				tagId = tag.getId();
				isNdef = hasTech(Ndef.class.getName(), tag.getTechList());
				isFormatable = hasTech(NdefFormatable.class.getName(), tag.getTechList());
			}
			ssid.setText(info.getSsid());
			for (int i = 0; i < TYPES.length; i++) {
				if (TYPES[i] == info.getType()) {
					encryptMode.setSelection(i);
				}
			}
			if (info.isEncryptPwd() == 0) {
				password.setText(new String(info.getPassword()));
			}
		}
	}
}
