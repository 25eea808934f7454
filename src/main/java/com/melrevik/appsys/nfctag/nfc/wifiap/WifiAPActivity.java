/*
 * Collects a hotspot name, password and security choice, checks them in checkBaseInfo and stores
 * the result as a WifiAPInfo in the inherited baseInfo field. When the activity's intent carries a
 * WifiAPInfo under "baseinfo", onResume fills the form from it and takes the tag, with its NDEF
 * and formatable techs, from the same intent.
 */
package com.melrevik.appsys.nfctag.nfc.wifiap;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.NfcBaseActivity;
import com.brinezo.usaproactive2.R;

/**
 * Form for a hotspot tag: hotspot name, password and security.
 */
public class WifiAPActivity extends NfcBaseActivity {
	// mode spinner positions
	private static final int[] TYPES = { Const.WIFI_ENCRYPT_TYPE_NONE, Const.WIFI_ENCRYPT_TYPE_WPA };

	private EditText ssid;
	private EditText password;
	private Spinner mode;
	private ImageView ssidError;
	private ImageView pwdError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifiap_main);
		ssid = (EditText) findViewById(R.id.ssid);
		password = (EditText) findViewById(R.id.password);
		mode = (Spinner) findViewById(R.id.mode);
		ssidError = (ImageView) findViewById(R.id.ssidError);
		pwdError = (ImageView) findViewById(R.id.pwdError);
		((Button) findViewById(R.id.submit)).setOnClickListener(submitListener);
		((Button) findViewById(R.id.write)).setOnClickListener(writeListener);
		((ImageView) findViewById(R.id.return_img11)).setOnClickListener(returnOnClickListener);
	}

	/**
	 * @return 0 valid; 1 no name, or a WPA2 password not of 8 to 63 characters; 2 name longer than 32 bytes
	 */
	@Override
	protected int checkBaseInfo() {
		String ssidValue = ssid.getText().toString().trim();
		String pwdValue = password.getText().toString();
		// The spinner position indexes TYPES, so position 0 means an open hotspot and position 1
		// means WPA.
		int type = TYPES[mode.getSelectedItemPosition()];
		// The icon is set before the early return, so it also disappears again once a name has
		// been typed.
		ssidError.setVisibility(ssidValue.length() == 0 ? View.VISIBLE : View.INVISIBLE);
		if (ssidValue.length() == 0) {
			return Const.FIELD_INVALID;
		}
		// This counts bytes in the default charset, not characters: eleven three-byte characters
		// make 33 bytes and return FIELD_TOO_LONG.
		if (ssidValue.getBytes().length > 32) {
			return Const.FIELD_TOO_LONG;
		}
		// An open hotspot skips the password check; WPA needs 8 to 63 characters, so a 7-character
		// password shows pwdError and returns FIELD_INVALID.
		boolean pwdOk = type == Const.WIFI_ENCRYPT_TYPE_NONE || (pwdValue.length() >= 8 && pwdValue.length() <= 63);
		pwdError.setVisibility(pwdOk ? View.INVISIBLE : View.VISIBLE);
		if (!pwdOk) {
			return Const.FIELD_INVALID;
		}
		// An open hotspot stores an empty password, so any typed text is dropped and pwd is never
		// null.
		baseInfo = new WifiAPInfo(ssidValue, type == Const.WIFI_ENCRYPT_TYPE_NONE ? "" : pwdValue, type);
		return Const.SUCCESS;
	}

	@Override
	public void onResume() {
		super.onResume();
		// opened from the tag info screen: the tag and its hotspot come with the intent
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getSerializable("baseinfo") instanceof WifiAPInfo) {
			WifiAPInfo info = (WifiAPInfo) bundle.getSerializable("baseinfo");
			Parcelable parcelableTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (parcelableTag != null) {
				tag = (Tag) parcelableTag;
				isNdef = hasTech(Ndef.class.getName(), tag.getTechList());
				isFormatable = hasTech(NdefFormatable.class.getName(), tag.getTechList());
			}
			ssid.setText(info.getSsid());
			password.setText(info.getPwd());
			// There are only two positions, so any stored type other than NONE selects WPA.
			mode.setSelection(info.getType() == Const.WIFI_ENCRYPT_TYPE_NONE ? 0 : 1);
		}
	}
}
