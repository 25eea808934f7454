/*
 * Lets the user set the emergency SMS number in a dialog and sends an emergency text to it.
 * sendSMS(int) builds the message on the UI thread and adds a map link only when the GPS provider
 * is enabled. It sends only when SOS is enabled and the text fits in 140 characters.
 */
package com.brinezo.usaproactive2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SOS {

	public static void diagSOS() {
		final EditText input = new EditText(Common.mActivity);

		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Pre-filled with the stored number; select-all on focus lets typing replace it at once.
		input.setText(Common.mPhoneSetting.sosSMSNumber);
		input.setPadding(100, 10, 100, 10);

		input.setFocusable(true);
		input.setSelectAllOnFocus(true);			

		// OK stores the typed number, enables SOS only when a number was typed, and saves.
		// Cancel unchecks the switch and disables SOS without saving.
		new AlertDialog.Builder(Common.mActivity)
				.setTitle(R.string.SOS_EMERGENCY_SMS_NUMBER)
				.setView(input)
				.setPositiveButton(R.string.DIALOG_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Enabled only when the field holds text; clearing it stores an
								// empty number and turns SOS off.
								Common.mPhoneSetting.sosEnabled = input.getText().length() > 0;
								Common.mPhoneSetting.sosSMSNumber = input
										.getText().toString();
								// Saved before the switch is updated, so the stored state matches
								// what the switch then shows.
								LocalStorage.savePhoneSetting();
								NameSetupFragment.sosSW.setChecked(Common.mPhoneSetting.sosEnabled);
								dialog.dismiss();
							}
						}).setOnCancelListener( new DialogInterface.OnCancelListener() {
						
					public void onCancel(DialogInterface dialog) {
						NameSetupFragment.sosSW.setChecked(false);
						Common.mPhoneSetting.sosEnabled = false;
						dialog.dismiss();
					}
			}).show();

		// The keyboard request is posted 1000 ms later on this thread's Handler so that it runs
		// after the dialog has been shown.
		input.requestFocus();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
			}
		}, 1000);

	}

	/**
	 * Joins the coordinates with String.valueOf after the q=loc: prefix, e.g. 1.5 and 2.25 become
	 * "1.5,2.25".
	 */
	static String getGoogleMapURL(double latitude, double longitude) {
		return "http://maps.google.com/maps?q=loc:"
				+ String.valueOf(latitude) + "," + String.valueOf(longitude);
	}

	public static void sendSMS(final int SOScount) {

		Common.mActivity.runOnUiThread(new Runnable() {
			public void run() {

				String lineString = "";

				GPSTracker mGpsTracker = new GPSTracker(Common.mActivity);

				LocationManager manager = (LocationManager) Common.mActivity
						.getSystemService(Context.LOCATION_SERVICE);
				// With GPS off, lineString stays empty and the message carries no location.
				if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

					double latitude = mGpsTracker.getLatitude();
					double longitude = mGpsTracker.getLongitude();

					lineString = Common.mActivity.getString(R.string.SOS_GPS_LOCATION) + getGoogleMapURL(latitude, longitude);
				}

				if (Common.mPhoneSetting.sosEnabled) {

					// trim() drops the trailing space left when there is no location line;
					// SOScount is formatted into the resource string.
					String SOSString = (Common.mActivity.getString(R.string.SOS_THIS_IS_AN_EMERGENCY_, String.valueOf(SOScount)) + " " + lineString).trim();
					
					// A longer message is not sent; the toast shows its actual length instead.
					if (SOSString.length() > 140) {
						Common.printSysToast(Common.mActivity.getString(R.string.SOS_MAX_SMS_LENGTH_EXCEEDED_)+String.valueOf(SOSString.length()));
						return;
					}
						
					Common.printSysToast(SOSString);
					sendSMS(Common.mPhoneSetting.sosSMSNumber,SOSString);
				}
			}
		});
	}

	/**
	 * Sends one message with no sent or delivery intents, so its outcome is not reported back.
	 */
	private static void sendSMS(String phoneNumber, String message) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
	}

}
