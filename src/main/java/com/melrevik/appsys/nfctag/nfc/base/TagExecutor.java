/*
 * Turns one NDEF record from a tag into either a BaseInfo (parseInfoInTag) or an action
 * (executeCommandInTag): joining a Wi-Fi network, bonding or unbonding a Bluetooth device,
 * launching an app or its market page, or starting a Wi-Fi hotspot. setRecord must be called
 * first. Both entry points then check the TNF and type: MIME types for Wi-Fi and Bluetooth, the
 * external type for apps, and a text record whose first two text bytes mark a hotspot. The
 * managers built in the constructor do the work, and user messages go through the IShowUITips
 * toast methods.
 */
package com.melrevik.appsys.nfctag.nfc.base;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.fmsh.util.FM_Bytes;

import com.melrevik.appsys.nfctag.nfc.app.AppsInfo;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothInfo;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothManager;
import com.melrevik.appsys.nfctag.nfc.wifi.WifiAccessManager;
import com.melrevik.appsys.nfctag.nfc.wifi.WifiInfo;
import com.melrevik.appsys.nfctag.nfc.wifiap.WifiAPInfo;
import com.melrevik.appsys.nfctag.nfc.wifiap.WifiAPManager;
import com.melrevik.appsys.nfctag.util.Des3;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 解析Tag内容，执行相关动作
 */
@SuppressWarnings("deprecation")
public class TagExecutor implements IShowUITips{
	private static final String TAG = "TagExecutor";
	/**
	 * These type strings are compared byte for byte, as UTF-8, with NdefRecord.getType().
	 */
	private static final String VCARD_RTD = "text/x-vCard";
	private static final String WIFI_RTD = "application/vnd.wfa.wsc";
	private static final String BLUETOOTH_RTD = "application/vnd.bluetooth.ep.oob";
	private static final String APPS_RTD = "android.com:pkg";
	
	private Activity activity;
	private PackageManager pm;
	private PendingIntent alarmPendingIntent;

	private WifiAccessManager wifiMgr;
	private WifiAPManager wifiAPMgr;
	private BluetoothManager btMgr;
	private NdefRecord record;

	public TagExecutor(Activity activity) {
		super();
		// The managers receive the constructor argument, and the Wi-Fi and Bluetooth managers also
		// receive this object as their IShowUITips sink.
		wifiMgr = new WifiAccessManager(activity,this);
		wifiAPMgr = new WifiAPManager(activity);
		btMgr = new BluetoothManager(activity, this);
		this.activity = activity;
	}

	public void setRecord(NdefRecord record) {
		this.record = record;
	}

	public BluetoothManager getBluetoothManager() {
		return btMgr;
	}

	public WifiAccessManager getWifiAccessManager() {
		return wifiMgr;
	}

	/**
	 * 得到在Market中搜索App的Intent
	 * @param packageName
	 * @return Intent
	 */
	private static Intent getAppSearchIntent(String packageName) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageName));
		return intent;
	}

	/**
	 * 通过Root Activity启动相关的Activity
	 * @param intent
	 * @return boolean
	 */
	private boolean startRootActivity(Intent intent) {
		// Always starts NfcRootActivity in a new task, carrying the real intent as the
		// launchIntent extra; the return value only says whether some activity can handle that
		// intent. That check uses pm, so pm must already be set by startActivityOrMarket.
		Intent rootIntent = new Intent(activity, NfcRootActivity.class);
		rootIntent.putExtra("launchIntent", intent);
		rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		activity.startActivity(rootIntent);

		return activities.size() > 0;
	}

	/**
	 * 运行相关App，未安装时打开Market
	 * @param packageName
	 * @return boolean
	 */
	private boolean startActivityOrMarket(String packageName) {
		// 检查是否安装了相应的App
		pm = activity.getPackageManager();
		// 获取App的Main-Activity
		Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
		if (mainIntent != null) {
			Log.d(TAG, "Find the package in Local, start");
			return startRootActivity(mainIntent);
		} else {
			Log.d(TAG, "Find the package in Market");
			return startRootActivity(getAppSearchIntent(packageName));
		}
	}
	
	/**  
	 * 判断TAG里面是否有电话,可能有多个NDEF  
	 * @return boolean  
	 */ 
	protected boolean judgeTel(NdefRecord[] records){
		boolean result = false;
		// Only the first well-known URI record decides; its first payload byte is the NFC Forum
		// URI prefix code, and TEL_URI_ID 5 is the tel: prefix. With no URI record, the result is
		// false.
		for(NdefRecord record : records){
			if( record.getTnf() == NdefRecord.TNF_WELL_KNOWN){
				if(Arrays.equals(record.getType(), NdefRecord.RTD_URI)){
					result =  (record.getPayload()[0]==TEL_URI_ID)? true:false;
					break;
				}
			}
		}
		return result;
	}
	
	private final int TEL_URI_ID = 5;
	
	public BaseInfo parseInfoInTag(Context context)
			throws IllegalArgumentException, StringIndexOutOfBoundsException,
			FormatException, IOException, VCardException {
		
		// Returns parsed info without acting on it; a null record, an unknown MIME or external
		// type, or a text record that is not a hotspot gives null.
		if (record != null) {
			if(record.getTnf() == NdefRecord.TNF_MIME_MEDIA){
				if(Arrays.equals(record.getType(), WIFI_RTD.getBytes("utf-8"))){
					return WifiInfo.CREATOR.createFromNdefRecord(record);
				}else if(Arrays.equals(record.getType(), BLUETOOTH_RTD.getBytes("utf-8"))){
					return BluetoothInfo.CREATOR.createFromNdefRecord(record);
				}
			}else if(isText(record)){
				return parseTextRecordIntoInfo();
			}else if(record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE){
				if(Arrays.equals(record.getType(), APPS_RTD.getBytes("utf-8"))){
					return AppsInfo.CREATOR.createFromNdefRecord(record);
				}
			}
		}
		
		return null;
	}

	public void executeCommandInTag(Context context,byte[] tagId)
			throws IllegalArgumentException, StringIndexOutOfBoundsException,
			FormatException, IOException, VCardException {
		// 执行Tag中的指令：Wifi、蓝牙、应用、Wifi热点
		if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA
				&& Arrays.equals(record.getType(), WIFI_RTD.getBytes("utf-8"))) {
			WifiInfo wifi = WifiInfo.CREATOR.createFromNdefRecord(record);
			if (wifi != null) {
				showTips(wifi.toString());

				boolean initiated = true;
				// isEncryptPwd selects how the password field is read: 0 means plain bytes, 1
				// means hex text decrypted with 3DES-CBC under a fixed key, and 2 means raw bytes
				// decrypted under a key derived from the tag ID.
				if (wifi.isEncryptPwd() == 0) {
					// 明文密码
					wifiMgr.init(wifi.getSsid(),
							new String(wifi.getPassword()), wifi.getType());
				} else if (wifi.isEncryptPwd() == 1){
					// 固定密钥加密
					byte[] hexCiphertext = wifi.getPassword();
					// The stored password is hex text, so it is turned back into bytes before
					// decryption.
					byte[] ct = FM_Bytes.hexStringToBytes(new String(hexCiphertext,
							"utf-8"));
					try {
						byte[] decrypted = Des3.des3DecodeCBC(
								Const.DES3_KEY, Const.IV, ct);
						wifiMgr.init(wifi.getSsid(),
								new String(decrypted), wifi.getType());
					} catch (Exception e) {
						e.printStackTrace();
						initiated = false;
					}

				} else if(wifi.isEncryptPwd() == 2){
					// 密钥由Tag ID派生
					byte[] encrypted = wifi.getPassword();
					
					try {
						byte[] keyPart ;
						// Takes at most the first 4 bytes of the tag ID; a shorter ID is used
						// whole, so the key length depends on the ID length.
						if(tagId.length > 4){
							keyPart = Arrays.copyOf(tagId, 4);
						}else{
							keyPart = tagId;
						}
						byte[] arrayKey = Bytes.concat(keyPart,Const.NEW_DES3_KEY_APPENDIX);
						keyPart = Arrays.copyOfRange(arrayKey, 0, 8);
						// The key is arrayKey followed by its own first 8 bytes; a 16-byte
						// arrayKey gives 24 bytes in which the third 8-byte DES key repeats the
						// first.
						byte[] key = Bytes.concat(arrayKey,keyPart);
						byte[] decrypted = Des3.des3DecodeCBC(
								key, Const.NEW_IV,encrypted);
						wifiMgr.init(wifi.getSsid(), new String(decrypted), wifi.getType());
					}catch (Exception e) {
						e.printStackTrace();
						initiated = false;
					}
				}

				// initiated turns false only when a decryption throws; connectToWifi then uses the
				// SSID, password and type given to init.
				if (initiated) {
					boolean result = wifiMgr.connectToWifi();
					System.out.println("connectToWifi() = " + result);
					return;
				}
			}
		} else if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA
				&& Arrays.equals(record.getType(), BLUETOOTH_RTD.getBytes("utf-8"))) {
			BluetoothInfo bt = BluetoothInfo.CREATOR.createFromNdefRecord(record);
			if (bt != null) {
				// DESTROY removes the bond; any other operation starts bonding.
				if (bt.getOperation() == BluetoothInfo.DESTROY) {
					btMgr.destroyBonding(bt);
				} else {
					btMgr.startBonding(bt);
				}
				return;
			}
		} else if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
				&& Arrays.equals(record.getType(), APPS_RTD.getBytes("utf-8"))) {
			// The app record's package is launched or looked up in the market; the boolean result
			// is not used.
			startActivityOrMarket(AppsInfo.CREATOR.createFromNdefRecord(record).getPkg());
			return;
		} else if (isText(record)) {
			executeTextRecord();
			return;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * 解析RTD-TEXT的NDEFRecord并执行
	 * @throws StringIndexOutOfBoundsException
	 * @throws FormatException
	 * @throws IOException
	 * @throws VCardException
	 */
	protected void executeTextRecord()
			throws StringIndexOutOfBoundsException, FormatException,
			IOException, VCardException {

		byte[] payload = record.getPayload();
		// In a Text RTD payload, the low 6 bits of the status byte give the language code length,
		// so text starts after the status byte and the code; e.g. status 0x02 puts text at index
		// 3. When reached through isText, at least two text bytes exist, so text[1] is in range.
		byte[] text = Arrays.copyOfRange(payload, (payload[0] & 0x3F) + 1,
				payload.length);
		
		if(text!=null){
			// A matching two-byte TAG_WIFI_AP marker starts the hotspot with the SSID, password
			// and type parsed from the record; any other text reports incomplete data.
			if (text[0] == BaseInfo.TAG_WIFI_AP[0]
					&& text[1] == BaseInfo.TAG_WIFI_AP[1]) {
				WifiAPInfo wifiap = WifiAPInfo.CREATOR
				.createFromNdefRecord(record);
				System.out.println(wifiap.toString());
				showTips("启动便携式WLAN:\r\n" + wifiap.toString());
				wifiAPMgr.startWifiAP(wifiap.getSsid(), wifiap.getPwd(),
						wifiap.getType());
				return;
			}
		}
		
		dataNotComplete();
	}

	void dataNotComplete() {
		showTips(" The weight in this NFC Tag is incomplete");
	}

	public BaseInfo parseTextRecordIntoInfo()
			throws StringIndexOutOfBoundsException, FormatException,
			IOException, VCardException {
		byte[] payload = record.getPayload();
		byte[] text = Arrays.copyOfRange(payload, (payload[0] & 0x3F) + 1,
				payload.length);

		if(text!=null){
			// 解析WIFI-AP
			if (text[0] == BaseInfo.TAG_WIFI_AP[0]
					&& text[1] == BaseInfo.TAG_WIFI_AP[1]) {
				Log.d(TAG, "WifiAP");
				return WifiAPInfo.CREATOR.createFromNdefRecord(record);
			}
		}

		return null;
	}

	/**
	 * RTD_TEXT record with at least two bytes of text after the language code
	 */
	private static boolean isText(NdefRecord record) {
		byte[] payload = record.getPayload();
		// The +3 covers the status byte plus the two marker bytes; e.g. a language code of length
		// 2 needs a payload of at least 5 bytes.
		return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
				&& payload.length > 0 && payload.length >= (payload[0] & 0x3F) + 3;
	}

	byte[] parseTLV(byte[] data, int i, byte t) {
		int len = 0;
		byte[] v = null;
		Log.d(TAG, "offset=" + i);
		// Reads one type-length-value entry at offset i: data[i] must equal t, data[i+1] is the
		// length, and the value is the next len bytes; e.g. {0x01, 0x02, 0xAA, 0xBB} with i=0 and
		// t=0x01 gives {0xAA, 0xBB}. A type mismatch returns null.
		if (data[i] == t) {
			len = data[i + 1];
			Log.d(TAG, "len=" + len);
			v = Arrays.copyOfRange(data, i + 2, i + len + 2);
			Log.d(TAG, "value=" + FM_Bytes.bytesToHexString(v));
		} else {
			Log.d(TAG, "TLV: t invalid");
		}
		return v;
	}

	@Override
	public void showTipsWithIcon(String msg, int resId) {
		ImageView imageView = new ImageView(activity);
		imageView.setImageResource(resId);
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		// 图标显示在文字旁边
		LinearLayout toastView = (LinearLayout) toast.getView();
		toastView.setOrientation(LinearLayout.HORIZONTAL);
		toastView.addView(imageView);
		toast.show();
	}

	@Override
	public void showTips(String msg) {
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		toast.show();
	}

	public PendingIntent getAlarmPendingIntent() {
		return alarmPendingIntent;
	}
}
