/*
 * Listens for posted notifications and, when the posting package matches one of a fixed set and
 * its bit is on in Common.mSetting.notificationOn, writes a two-byte alert through Common.mBLE.
 * The static methods check whether this app is listed among the enabled notification listeners. If
 * it is not, they show a dialog that either opens the system notification-access settings or quits
 * the app. That dialog is kept in a static field so repeated checks don't stack copies.
 */
package com.brinezo.usaproactive2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

public class NotificationInterceptor  extends NotificationListenerService {
	
	boolean smsNotify, phoneNotify, emailNotify, facebookNotify, twitterNotify,
			wechatNotify, whatsappNotify, lineNotify;

	static NotificationInterceptor mNotificationInterceptor;
	
	void NotificationInterceptor(){
		mNotificationInterceptor=this;
	}
	
	/**
	 * Only the package name picks the alert; the ticker text, empty when the notification has
	 * none, reaches just the toast.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		String pack = sbn.getPackageName();
		
		String ticker = "";
		
		if (sbn .getNotification().tickerText!=null ){
			CharSequence text = sbn .getNotification().tickerText;
			ticker = text.toString();	
		}
			
		sendBLENotification(pack,ticker);
	}
	
	@Override
	public void onNotificationRemoved( StatusBarNotification sbn) {
		
		return;			
	}
	
	/**
	 * True only when every bit of mask is set in notificationOn; with the single-bit masks used
	 * here, e.g. 0x08 against 0x03fe, the AND gives 0x08 == 0x08, so true. With no settings loaded
	 * it returns false and nothing is sent.
	 */
	boolean checkMask(short mask){
		
		if (Common.mSetting == null)
			return false;
		Common.printToast("noticiationON:mask="+Common.mSetting.notificationOn+":"+mask);
		if ((Common.mSetting.notificationOn&mask)==mask) return true;
		else return false;
	}
	
	/**
	 * Byte 0 is always 4 and byte 1 is a per-app code tied to its own mask bit (0x08 gives 3, 0x20
	 * gives 5, 0x40 gives 6, 0x02 gives 1, 0x80 gives 7, 0x100 gives 8, 0x200 gives 9); a package
	 * matching no branch, or whose bit is off, sends nothing.
	 */
	void sendBLENotification(String pack, String ticker) {
		
		byte[] alertData=new byte[2];
		alertData[0]=4;
		
		Common.printToast("sendBLENotification="+pack+":"+ticker);

		// Three package names share this one mask and code.
		if (pack.equals("com.google.android.gm") || pack.equals("com.android.email") || pack.equals("com.outlook"))  {
			Common.printToast("inside equals");
			if (checkMask((short)0x08)) {
				alertData[1]=3;
				Common.printToast("before called blewriteNotification");
				Common.mBLE.writeNotification(alertData);
			}
		}
		else if (pack.equals("com.facebook.katana")) {
			if (checkMask((short)0x20)) {
				alertData[1]=5;
				Common.mBLE.writeNotification(alertData);
			}
		}
		else if (pack.equals("com.twitter.android")) {
			if (checkMask((short)0x40)) {
				alertData[1]=6;
				Common.mBLE.writeNotification(alertData);
			}
		}
		else if (pack.equals("com.android.mms")) {
			if (checkMask((short)0x02)) {
				alertData[1]=1;
				Common.mBLE.writeNotification(alertData);
			}
		}
		else if (pack.equals("com.whatsapp")) {
			if (checkMask((short)0x80)) {
				alertData[1]=7;
				Common.mBLE.writeNotification(alertData);
			}
		}
		else if (pack.equals("jp.naver.line")) {
			if (checkMask((short)0x100)) {
				alertData[1]=8;
				Common.mBLE.writeNotification(alertData);
			}
		}
		else if (pack.equals("com.tencent.mm")) {
			if (checkMask((short)0x200)) {
				alertData[1]=9;
				Common.mBLE.writeNotification(alertData);
			}
		}
	}
	/**
	 * Most recently built access dialog, read by requestNotificationAccessDialog to see whether
	 * one is already on screen.
	 */
	static AlertDialog dialog;

	static void requestNotificationAccess() {
		Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		Common.mActivity.startActivity(i);
    }
	
	public static void checkNotificationAccess() {
        String pkgName = Common.mActivity.getPackageName();
        // A null value means no listener is enabled; contains() is a plain substring test against
        // the package name.
        String flat = Settings.Secure.getString(Common.mActivity.getContentResolver(), "enabled_notification_listeners");
        
        if (flat == null || ! flat.contains(pkgName)) {
        	// notification listener is not granted
            requestNotificationAccessDialog();
        }
	}

	/**
	 * Builds a fresh dialog only when none exists yet or the previous one is no longer showing.
	 */
	static void requestNotificationAccessDialog() {
		if (dialog==null)
			setupDialog();
		else if (dialog.isShowing() == false)
			setupDialog();
	}
	
	static void setupDialog() {
		dialog=new AlertDialog.Builder(Common.mActivity)
        .setTitle(R.string.NI_AUTHORIZATION_REQUIRED)
        .setMessage(Common.mActivity.getString(R.string.NI_REQUIRES_NOTICIATION_IN_THE_NOTIFICATION_ACCESS_,Common.mActivity.getString(R.string.app_name)))
        .setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		requestNotificationAccess();
            }
        })
        .setNegativeButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The Cancel button, like any cancellation of the dialog handled below, finishes
            	// the activity and ends the process.
            	Common.mActivity.finish();
            	System.exit(0);
            }
        })
        .setIcon(android.R.drawable.ic_dialog_info)
        .show();


		// Attached after show(), which returns the built dialog; dismissal through the OK button
		// does not fire it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog){
				Common.mActivity.finish();
            	System.exit(0);
			}
		});
        
        // Looked up after show(), since the dialog's views exist only once it has been shown.
        final TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
        messageView.setTextSize(14f);
	}

}
