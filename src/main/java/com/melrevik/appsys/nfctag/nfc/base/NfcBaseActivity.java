/*
 * Base screen for NFC tag pages. While in the foreground, it captures any tag that offers Ndef or
 * NdefFormatable and remembers the tag and its capabilities. On the write button, it turns the
 * pending BaseInfo into an NdefMessage for TagWriter to write. When the activity is started with
 * an NDEF_DISCOVERED intent, the first record of the first message goes to TagExecutor, which
 * carries out the command it holds. mHandler is given to TagWriter and the Wi-Fi manager, and
 * MyHandler turns the codes posted to it into toasts or a result dialog.
 */
package com.melrevik.appsys.nfctag.nfc.base;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fmsh.util.FM_Bytes;

import com.melrevik.appsys.nfctag.nfc.wifi.WifiAccessManager;
import com.brinezo.usaproactive2.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * NFC 功能相关的抽象类
 */ 
public abstract class NfcBaseActivity extends Activity {
	private static final String TAG = "NfcBaseActivity";

	protected NfcAdapter nfcAdapter;
	protected PendingIntent pendingIntent;
	protected IntentFilter[] filters;
	protected String[][] techLists;

	/**
	 * State of the most recent tag, filled by prepare() and kept until another tag arrives;
	 * writeListener and writeTag use tag, and tagId is passed to TagExecutor, where it can feed
	 * password key derivation.
	 */
	protected Tag tag = null;
	protected byte[] tagId = null;
	protected boolean isNdef = false;
	protected boolean isFormatable = false;

	protected TagWriter tagWriter;
	protected final static String SETTING_PREFS = "NFCTag_Setting";
	/**
	 * Static, so the values loaded from SETTING_PREFS in onCreate are shared by every instance of
	 * every subclass until the next onCreate reloads them; color below works the same way.
	 */
	protected static boolean autoFormat;
	private SharedPreferences prefs;
	// 待写Info
	protected BaseInfo baseInfo = null;
	// 解析后的Action
	protected String action = null;

	protected TextView freeTag;

	/**
	 * Created per instance but holds the activity only weakly; it is given to TagWriter and to the
	 * Wi-Fi manager so their messages reach MyHandler.
	 */
	protected MyHandler mHandler = new MyHandler(this);
	protected TagExecutor tagExecutor;
	protected static String color;

	// 配置信息的提交和写入
	protected OnClickListener submitListener = new OnClickListener() {

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {
			Log.d(TAG, "onClick -> submit");
			// Only checks the input and reports the outcome: SUCCESS tells the user to bring a tag
			// and press write, while FIELD_TOO_LONG and any other code get error toasts; nothing
			// is written here.
			int flag = checkBaseInfo();
			if(flag==Const.SUCCESS)
			{
				Toast.makeText(NfcBaseActivity.this, "Please put a Tag into the detectable area behind the phone, then click the “Write to an NFC Tag” button", Toast.LENGTH_SHORT).show();
			}
			else if(flag==Const.FIELD_TOO_LONG)
			{
				Toast.makeText(NfcBaseActivity.this, "属性值过长", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(NfcBaseActivity.this, "存在不合法属性值", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 写Tag监听器
	 */
	protected OnClickListener writeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "onClick -> write start:" + System.currentTimeMillis());

			// Three preconditions in order: a tag must have been captured by prepare(), baseInfo
			// must be set, and it must convert to a non-null NdefMessage; each failure shows its
			// own toast.
			if (tag != null) {
				if (baseInfo != null) {
					NdefMessage msg = baseInfo.convertToNdefMessage();
					if (msg != null) {
						// Writing is refused only for a tag that reports NdefFormatable while
						// autoFormat is off; e.g. autoFormat=false and isFormatable=true shows the
						// format prompt, while a tag without NdefFormatable is written regardless
						// of the setting.
						if (autoFormat || !isFormatable) {
							writeTag(msg, false);
							Log.d(TAG, "onClick -> write over:" + System.currentTimeMillis());
						} else {
							Toast.makeText(NfcBaseActivity.this, "This NFC Tag should be formatted first",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.w(TAG, "Can't convert to NdefMessage");
						Toast.makeText(NfcBaseActivity.this, "An error occurs during the weight transforming, please check whether the weight filled in is correct", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(NfcBaseActivity.this, "请先填写信息，并点击<完成设置>按钮", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(NfcBaseActivity.this, "There is no formatting tag detected in RF field, please try again", Toast.LENGTH_SHORT).show();
			}

		}
	};

	private OnClickListener freeTagListener = new OnClickListener() {

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(NfcBaseActivity.this).setTitle("通知")
					.setMessage("首批5000张标签已发完，敬请期待我们以后的活动。可关注我们的微博，@示例账号 ")
					.setPositiveButton("确定", null).show();
		}
	};

	// 子类需重写。
	abstract protected int checkBaseInfo();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() in NfcBaseActivity");
		super.onCreate(savedInstanceState);

		// 检查屏幕方向
		if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != getRequestedOrientation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// 初始化NfcAdapter对象，准备ForegroundDispatch
		prepareForegroundDispatch();

		// 初始化TagWriter
		tagWriter = new TagWriter();
		// TagExecutor builds the Wi-Fi, Wi-Fi AP and Bluetooth managers, so it must exist before
		// the Wi-Fi manager is fetched below.
		tagExecutor = new TagExecutor(this);

		prefs = getSharedPreferences(SETTING_PREFS, MODE_PRIVATE);
		color = prefs.getString("color", "darkblue");
		autoFormat = prefs.getBoolean("autoFormat", false);

		setContentView(R.layout.main);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

		// Giving the Wi-Fi manager mHandler routes its messages to MyHandler, whose
		// MSG_WIFI_TIMEOUT case undoes a failed connection.
		WifiAccessManager wifiMgr = tagExecutor.getWifiAccessManager();
		if (wifiMgr != null) {
			wifiMgr.setHandler(mHandler);
		}

		// 由Tag启动(Manifest中的NDEF_DISCOVERED)：执行Tag中的指令
		Intent intent = getIntent();
		// Runs the tag's command only on a first start; a non-null savedInstanceState means the
		// activity is being recreated and the command already ran. prepare() comes first so tagId
		// is set before TagExecutor may need it.
		if (savedInstanceState == null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			prepare(intent);
			Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			// Only the first NDEF message is used; an IOException from parsing is just printed.
			if (msgs != null && msgs.length > 0) {
				try {
					parseAndExecuteNdefRecords((NdefMessage) msgs[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 显示结果
	 * @param iconId 显示图标
	 */
	protected void showResultInDialog(int iconId) {
		// Dialog shown for RET_PROMPT_OK with a fixed success text; its single button only
		// dismisses it, as in the overload below that takes caller-supplied text.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(iconId);
		alertDialog.setTitle("提示");
		alertDialog.setMessage("Succeed to write\n Tips: return to home page and tap the Tag");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	protected void showResultInDialog(int iconId, String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(iconId);
		alertDialog.setTitle("提示");
		alertDialog.setMessage(msg);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes later getIntent() calls see this tag intent instead of the one that
		// started the activity.
		setIntent(intent);
		action = intent.getAction();
		Log.d(TAG, "onNewIntent(), action = " + action);

		// Only TECH_DISCOVERED intents, the ones the foreground dispatch filter delivers, refresh
		// the tag state; any other action is only stored in action.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// 提取Tag信息
			prepare(intent);
		}
	}

	protected void prepare(Intent intent) {
		// 提取tag详细情况
		Parcelable parcelableTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// With no EXTRA_TAG, the previous tag, tagId and flags are left unchanged.
		if (parcelableTag != null) {
			tag = (Tag) parcelableTag;
			tagId = tag.getId();

			String[] techList = tag.getTechList();

			// 检查是否支持NDEF
			String tech = Ndef.class.getName();
			// Tag.getTechList returns fully qualified class names, so they are matched against
			// Ndef.class.getName() and NdefFormatable.class.getName().
			isNdef = hasTech(tech, techList);

			// 检查是否可格式化
			tech = NdefFormatable.class.getName();
			isFormatable = hasTech(tech, techList);
		} else {
			Log.w(TAG, "getParcelableExtra(NfcAdapter.EXTRA_TAG) is null");
		}
	}

	private void handleColor(String color) {
		if (color == null || "".equals(color)) {
			return;
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume() in NfcBaseActivity");
		super.onResume();

		// 只有在前台的时候，才响应Tag事件
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
			Log.d(TAG, "enableForegroundDispatch()");
		}

		handleColor(color);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 离开前台时不再响应Tag事件
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
			Log.d(TAG, "disableForegroundDispatch()");
		}
	}

	/*
	 * Prepares the pending intent, filters and tech lists used for the
	 * foreground dispatch of TECH_DISCOVERED intents.
	 */
	protected void prepareForegroundDispatch() {
		Log.d(TAG, "Prepare 4g-dispatch");
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Targets this.getClass(), so the tag intent returns to the concrete subclass;
		// FLAG_ACTIVITY_SINGLE_TOP makes a running instance receive it through onNewIntent instead
		// of a new instance being started.
		Intent intent = new Intent(this, this.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

		filters = new IntentFilter[] { tech, };

		String tech1, tech2;
		tech1 = Ndef.class.getName();
		tech2 = NdefFormatable.class.getName();

		// Each inner array lists techs a tag must all have, and the outer array accepts any one of
		// them, so a tag with either Ndef or NdefFormatable matches.
		techLists = new String[][] { new String[] { tech1 }, new String[] { tech2 } };
	}

	/**
	 * 是否有某项技术(比如，NDEF, NDEF＿FORMATABLE)
	 * @return boolean
	 */
	protected boolean hasTech(String tech, String[] techList) {
		// A null or empty list, or no exact string match, yields false.
		if (techList != null && techList.length > 0) {
			for (String techStr : techList) {
				if (techStr.equals(tech))
					return true;
			}
		}

		return false;
	}

	protected void writeTag(NdefMessage msg, boolean terminate) {
		// Hands the current tag, the message and mHandler to TagWriter before writing, so results
		// posted to mHandler reach MyHandler; terminate is passed on unchanged.
		if (tagWriter != null) {
			tagWriter.setTag(tag);
			tagWriter.setMsg(msg);
			tagWriter.setHandler(mHandler);
			tagWriter.writeTag(terminate);
		}
	}

	protected void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);

		toast.show();
	}

	@SuppressLint("ShowToast")
	protected void showShortToast(String msg) {
		final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);

		toast.show();
	}

	protected void showRelatedWidgets(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	protected void hideRelatedWidgets(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Static with a WeakReference so queued messages do not keep a finished activity alive; once
	 * it has been collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<NfcBaseActivity> mActivity;

		public MyHandler(NfcBaseActivity activity) {
			mActivity = new WeakReference<NfcBaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NfcBaseActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			Toast toast = null;

			// Maps result codes to user feedback; RET_PROMPT_OK opens the success dialog instead
			// of a toast, and codes not listed show nothing.
			switch (msg.what) {
			case Const.RET_PROMPT_WRITER_NULL:
				toast = Toast.makeText(activity, "Failed to write!", Toast.LENGTH_SHORT);
				break;
			case Const.RET_PROMPT_FORMAT_ERROR:
				toast = Toast.makeText(activity, "Failed to write!", Toast.LENGTH_SHORT);
				break;
			case Const.RET_PROMPT_TAG_NOT_WRITABLE:
				toast = Toast.makeText(activity, "The NFC Tag is read-only, and can not be written", Toast.LENGTH_SHORT);
				break;
			case Const.RET_PROMPT_EXCEED_MSG_MAX_SIZE:
				toast = Toast.makeText(activity, "This Tag is too small to store the weight", Toast.LENGTH_SHORT);
				break;
			case Const.RET_PROMPT_TAG_KEEP_ON:
				toast = Toast.makeText(activity, "Tag Read or write operation is underway, do not move the Tag", Toast.LENGTH_SHORT);
				break;
			case Const.RET_PROMPT_OK:
				activity.showResultInDialog(R.drawable.apps);
				break;
			// On a Wi-Fi timeout, the receiver is unregistered and the previous Wi-Fi state
			// restored before the user is told.
			case Const.MSG_WIFI_TIMEOUT:
				// Wifi连接失败
				activity.tagExecutor.getWifiAccessManager().unregisterReceiver();
				activity.tagExecutor.getWifiAccessManager().backToPreviousState();
				toast = Toast.makeText(activity, "启用Wifi链接失败\r\n请检查wifi链接是否可用", Toast.LENGTH_SHORT);
				break;
			}

			if (null != toast) {
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected()");
		// Returning false leaves every menu item unhandled here.
		return false;
	}

	protected void startTargetActivity(Class<?> clazz) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		this.startActivity(intent);
	}

	/**
	 * 处理Extra-NDEF-MESSAGE
	 * @param msg
	 * @throws IOException
	 */
	protected void parseAndExecuteNdefRecords(NdefMessage msg) throws IOException {
		// Logs the whole message as hex; then only records[0] is handed to TagExecutor, and later
		// records are ignored.
		NdefRecord[] records = msg.getRecords();
		Log.d(TAG, "msg = " + FM_Bytes.bytesToHexString(msg.toByteArray()));

		// 只处理第一个record.
		if (records != null && records.length > 0) {
			NdefRecord record = records[0];

			tagExecutor.setRecord(record);

			try {
				Log.d(TAG, "execute tag command");
				// tagId comes from prepare(); executeCommandInTag throws IllegalArgumentException
				// when the record matches no known command, which lands in the same toast as the
				// parse failures.
				tagExecutor.executeCommandInTag(NfcBaseActivity.this,tagId);
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(NfcBaseActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Toast.makeText(NfcBaseActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				Toast.makeText(NfcBaseActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (FormatException e) {
				Toast.makeText(NfcBaseActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (VCardException e) {
				Toast.makeText(NfcBaseActivity.this, "VCard名片解析失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	protected OnClickListener returnOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void changeColor(int r, int g, int b) {
	}
}
