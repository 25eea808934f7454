/*
 * Activity without a title bar that only shows a non-cancelable dialog saying Bluetooth pairing is
 * complete. Its single button opens the system Bluetooth settings screen.
 */
package com.melrevik.appsys.nfctag.nfc.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.brinezo.usaproactive2.R;

/**
 * 蓝牙配对成功后，提示用户查看蓝牙设备列表界面
 */
public class BluetoothAlert extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.bluetooth)
		.setTitle("蓝牙设置")
		.setMessage("蓝牙配对完成")
		.setCancelable(false)
		.setPositiveButton("查看", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				startActivity(intent);
				// Finishing after launching the settings screen means back does not return to this
				// empty activity; the button is the only way to leave the dialog.
				BluetoothAlert.this.finish();
			}
		})
		.show();
	}
	
}
