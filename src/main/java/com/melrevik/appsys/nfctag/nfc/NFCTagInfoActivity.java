/*
 * Shows what an NFC tag holds and opens the matching editor screen for it. onCreate wires the
 * views and, when not restoring, passes the launching intent to onNewIntent. That method reads the
 * tag's cached NDEF message and sends it to parseNdefRecordsFromMessage, which decodes the first
 * record through the inherited tagExecutor; showInTextView then prints a labelled summary. Info
 * from a writable tag is kept in the info field, and a tap on infoLayout starts the editor for
 * that info's type, handing over the tag and the info.
 */
package com.melrevik.appsys.nfctag.nfc;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fmsh.util.FM_Bytes;

import com.melrevik.appsys.nfctag.nfc.app.AppsActivity;
import com.melrevik.appsys.nfctag.nfc.app.AppsInfo;
import com.melrevik.appsys.nfctag.nfc.base.BaseInfo;
import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.NfcBaseActivity;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothActivity;
import com.melrevik.appsys.nfctag.nfc.bluetooth.BluetoothInfo;
import com.melrevik.appsys.nfctag.nfc.wifi.WifiActivity;
import com.melrevik.appsys.nfctag.nfc.wifi.WifiInfo;
import com.melrevik.appsys.nfctag.nfc.wifiap.WifiAPActivity;
import com.melrevik.appsys.nfctag.nfc.wifiap.WifiAPInfo;
import com.brinezo.usaproactive2.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *<p>java类名称：NFCTagInfoActivity</p>
 *<p>java类简述：nfc 标签信息详情</p>
 *
 */
public class NFCTagInfoActivity extends NfcBaseActivity {

	private static final String TAG = "NFCTagInfoActivity";
	
	/**
	 * Made visible once a summary or hex dump has been shown; its click handler is updateListener.
	 */
	private LinearLayout infoLayout;
	private TextView tagInfo;
	/**
	 * Last info parsed from a writable tag; stays null until one is read, and while null a tap on
	 * infoLayout does nothing.
	 */
	private BaseInfo info;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_tag_info);
        tagInfo = (TextView) this.findViewById(R.id.tagInfo);
        infoLayout = (LinearLayout)this.findViewById(R.id.infoLayout);
		ImageView returnImageView = (ImageView) this.findViewById(R.id.return_img11);
		returnImageView.setOnClickListener(returnOnClickListener);
		infoLayout.setOnClickListener(updateListener);
		// Started by a discovered tag (TECH_DISCOVERED in the manifest): shown as a tag put on the open screen.
		if (savedInstanceState == null) {
			// Skipped on restore, so a recreated screen does not handle the launching intent a
			// second time.
			onNewIntent(getIntent());
		}
    }
	
	
	@Override
    public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The inherited action, tag, isNdef and isFormatable fields are read only after the super
		// call; intents with any other action are ignored.
		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			if(tag == null) {
				Log.d(TAG, "tag == null");
				Toast.makeText(this, "There is no formatting tag detected in RF field, please try again", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(isNdef){
				Ndef ndf = Ndef.get(tag);
				// The cached message is the one captured when the tag was discovered, so no tag
				// I/O happens here; it is null for an empty tag.
				NdefMessage msg = ndf.getCachedNdefMessage();
				if(msg == null || msg.getRecords() == null) {
					Log.d(TAG, "msg == null || msg.getRecords() == null");
					tagInfo.setText("There is no NDEF weight in this Tag");
					return;
				}
				// Writability is passed on because it decides whether the parsed info may be kept
				// for editing and which label the summary shows.
				BaseInfo bi = parseNdefRecordsFromMessage(msg, ndf.isWritable());
				showInTextView(ndf.isWritable(), bi);
			}else{
				// A tag without NDEF gets only a toast: formatable tags are told to be formatted,
				// others that NDEF is unsupported.
				if(isFormatable)
					Toast.makeText(this, "This NFC Tag should be formatted first", Toast.LENGTH_SHORT).show();
				else 
					Toast.makeText(this, "This NFC Tag do not support NDEF mechanisms", Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	
	/**
	 * Builds a type heading, a writability line and the info's own text; e.g. a writable AppsInfo
	 * for "com.example" gives "应用启动标签", then "标签类型：可读写标签", then "应用包名称：com.example". A null bi
	 * leaves the screen unchanged.
	 */
	private void showInTextView(boolean isWritable, BaseInfo bi) {
		if(bi == null)
			return;
		
		String text = "";
		
		if(bi instanceof AppsInfo) {
			text = "应用启动标签\r\n" +
					"标签类型：" + 
					(isWritable ? "可读写标签\r\n" : "只读标签\r\n") + 
					bi.toString();
		}else if(bi instanceof BluetoothInfo){
			text = "蓝牙配对标签\r\n" + 
					"标签类型：" + 
					(isWritable ? "可读写标签\r\n" : "只读标签\r\n") + 
					bi.toString();
		}else if(bi instanceof WifiInfo){
			text = "Wifi控制标签\r\n" + 
					"标签类型：" + 
					(isWritable ? "可读写标签\r\n" : "只读标签\r\n") + 
					bi.toString();
		}else if(bi instanceof WifiAPInfo){
			text = "Wifi热点控制标签\r\n" + 
					"标签类型：" + 
					(isWritable ? "可读写标签\r\n" : "只读标签\r\n") + 
					bi.toString();
		}
		
		// For a BaseInfo subtype not matched above, text stays empty but both views are still made
		// visible.
		tagInfo.setText(text);
		infoLayout.setVisibility(View.VISIBLE);
		tagInfo.setVisibility(View.VISIBLE);
	}


	/**
	 * Only the first record is decoded, and extra records are ignored; every caught parse failure
	 * shows a toast and leaves info null.
	 */
	private BaseInfo parseNdefRecordsFromMessage(NdefMessage msg, boolean isWritable) {
		NdefRecord[] rds = msg.getRecords();
		NdefRecord record = null;
		BaseInfo info = null;
		if(rds != null && rds.length > 0) {
			record = rds[0];
			tagExecutor.setRecord(record);
			try {
				info = tagExecutor.parseInfoInTag(NFCTagInfoActivity.this);
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(NFCTagInfoActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Toast.makeText(NFCTagInfoActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				Toast.makeText(NFCTagInfoActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (FormatException e) {
				Toast.makeText(NFCTagInfoActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (IOException e) {
				Toast.makeText(NFCTagInfoActivity.this, "There is unknown NDEF weight in this NFC Tag", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (VCardException e) {
				Toast.makeText(NFCTagInfoActivity.this, "VCard名片解析失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		
		// Unparsed messages are dumped as hex, and because null is returned, showInTextView leaves
		// this dump on screen.
		if(info == null) {
			tagInfo.setText(FM_Bytes.bytesToHexString(msg.toByteArray()));
			infoLayout.setVisibility(View.VISIBLE);
			tagInfo.setVisibility(View.VISIBLE);
		} else if(isWritable) {
			// The field is set only for writable tags, so a read-only tag never enables the tap to
			// the editor.
			this.info = info;
		}
		
		return info;
	}
	
	@Override
	protected int checkBaseInfo() {
		// This screen writes nothing, so it reports success without building a baseInfo.
		return Const.SUCCESS;
	}

	private View.OnClickListener updateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(info != null) {
				//发送Intent启动特定Activity（根据info类型） 
				Intent intent = new Intent();
				// The intent mimics a tag discovery and carries the tag, so the editor can write
				// to the same tag without a new scan; the "baseinfo" extra is read back by the
				// editor's onResume.
				intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
				//发送tag 
				intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
				intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
				if(info instanceof AppsInfo) {
					intent.setClass(NFCTagInfoActivity.this, AppsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("baseinfo", (AppsInfo) info);
					intent.putExtras(bundle);
					NFCTagInfoActivity.this.startActivity(intent);
				}else if(info instanceof BluetoothInfo){
					intent.setClass(NFCTagInfoActivity.this, BluetoothActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("baseinfo", (BluetoothInfo) info);
					intent.putExtras(bundle);
					NFCTagInfoActivity.this.startActivity(intent);
				}else if(info instanceof WifiInfo){
					intent.setClass(NFCTagInfoActivity.this, WifiActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("baseinfo", (WifiInfo) info);
					intent.putExtras(bundle);
					NFCTagInfoActivity.this.startActivity(intent);
				}else if(info instanceof WifiAPInfo){
					intent.setClass(NFCTagInfoActivity.this, WifiAPActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("baseinfo", (WifiAPInfo) info);
					intent.putExtras(bundle);
					NFCTagInfoActivity.this.startActivity(intent);
				}
			}
		}
	};


}
