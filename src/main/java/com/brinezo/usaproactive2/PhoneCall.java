/*
 * Reacts to the call events decoded by PhonecallReceiver: an incoming call and a missed call each
 * write a two-byte alert to Common.mBLE when their bit in Common.mSetting.notificationOn is set,
 * while outgoing and ended calls only show toasts.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.util.Log;

import java.util.Date;

public class PhoneCall extends PhonecallReceiver {
	
	/**
	 * Sends code 2 under mask 0x04; byte 0 is 4, as for app notifications.
	 */
	protected void onIncomingCallStarted(Context ctx, String number, Date start) {
		 
	Common.printToast("PHONECALLRECEIVER3");
     Log.d("XXXXXX","onIncomingCallStarted"+number);
     
	 Common.printToast("onIncomingCallStarted:"+number);
	 
	 byte[] alertData=new byte[2];
	 alertData[0]=4;
	 
	 if (checkMask((short)0x4)) {
		 alertData[1]=2;
		 Common.mBLE.writeNotification(alertData);
	 }
 }

protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
	 
	Common.printToast("PHONECALLRECEIVER4");
Common.printToast("onOutgoingCallStarted:"+number);
}

@Override
protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
	Common.printToast("PHONECALLRECEIVER5");
    Common.printToast("onIncomingCallEnded:"+number);
}

@Override
protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
Common.printToast("PHONECALLRECEIVER6");
Common.printToast("onOutgoingCallEnded:"+number);

}

/**
 * Sends code 4 under mask 0x10.
 */
@Override
protected void onMissedCall(Context ctx, String number, Date start) {
	 Common.printToast("PHONECALLRECEIVER7");
	 Log.d("XXXXXX","onMissedCallStarted"+number);
	 
  {
Common.printToast("onMissedCallStarted:"+number);

byte[] alertData=new byte[2];
alertData[0]=4;

if (checkMask((short)0x10)) {
alertData[1]=4;
Common.mBLE.writeNotification(alertData);
}
  }
}

/**
 * Same all-bits test as the notification listener uses: false with no settings, otherwise true
 * when (notificationOn & mask) == mask.
 */
boolean checkMask(short mask){
	
	if (Common.mSetting == null)
		return false;
	Common.printToast("noticiationON:mask="+Common.mSetting.notificationOn+":"+mask);
	if ((Common.mSetting.notificationOn&mask)==mask) return true;
	else return false;
}

}
