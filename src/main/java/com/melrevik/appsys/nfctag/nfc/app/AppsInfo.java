/*
 * Holds a package name and an action and turns the package name into an NDEF message with one
 * external-type "android.com:pkg" record, the Android Application Record form. CREATOR does the
 * reverse: it rebuilds an AppsInfo from such a record and sets the action to START, because the
 * record stores only the package name.
 */
package com.melrevik.appsys.nfctag.nfc.app;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import cn.com.fmsh.util.FM_Bytes;

import com.melrevik.appsys.nfctag.nfc.base.BaseInfo;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 *<p>java类名称：AppsInfo</p>
 *<p>java类简述：应用程序信息</p>
 *
 */
public class AppsInfo extends BaseInfo implements Serializable {

	private static final String RTD_TYPE = "android.com:pkg";
	private static final long serialVersionUID = -5855405350513859301L;
	private String pkg;
	private EnumAppsAction action;

	public AppsInfo(String pkg, EnumAppsAction action){
		this.pkg = pkg;
		this.action = action;
	}
	
	public EnumAppsAction getAction() {
		return action;
	}

	public void setAction(EnumAppsAction action) {
		this.action = action;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	@Override
	public NdefMessage convertToNdefMessage() {
		byte[] rtdType = RTD_TYPE.getBytes();
		byte[] pkgBytes = pkg.getBytes();
		
		// The record has an empty id, and the payload is the package name's bytes alone; the
		// action is not written to the tag.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, rtdType, new byte[0], pkgBytes);

		NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
		System.out.println("AppsInfo:" + FM_Bytes.bytesToHexString(msg.toByteArray()));
		return msg;
	}


	@Override
	public String toString() {
		return "应用包名称：" + this.getPkg();
	}



	public static Creator<AppsInfo> CREATOR = new Creator<AppsInfo>() {

		@Override
		public AppsInfo createFromNdefRecord(NdefRecord record) throws UnsupportedEncodingException {
			// TNF and type must both match; any other record gives null.
			if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(record.getType(), RTD_TYPE.getBytes())) {
				String pkg = null;
				try {
					pkg = new String(record.getPayload(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return new AppsInfo(pkg, EnumAppsAction.START);

			}else
				return null;
		}
		
	};
}
