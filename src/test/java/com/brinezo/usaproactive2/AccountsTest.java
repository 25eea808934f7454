package com.brinezo.usaproactive2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinezo.usaproactive2.band.StandInBand;
import com.brinezo.usaproactive2.host.Start;
import com.google.android.gms.common.LocalAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Facebook and Google+ sign-in from name setup's social dialog, and Google Fit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

	/** The app's start; the statics a new process would not have are dropped. */
	static MainActivity start() {
		return start(true);
	}

	/** The app's start with the band in range or, before any band is kept, out of range. */
	static MainActivity start(boolean bandInRange) {
		NameSetupFragment.socialDialog = null;
		GooglePlusFragment.googlePlusButton = null;
		GoogleFitEdit.gFitDialog = null;
		MainActivity activity = Start.launch(bandInRange).get();
		Start.idle(2000);
		return activity;
	}

	/** Name setup from the action bar's today box, then its social row. */
	static void socialDialog(MainActivity activity) {
		activity.findViewById(R.id.todayLinearLayout).performClick();
		Start.idle(1000);
		NameSetupFragment.socialTV.performClick();
		Start.idle(1000);
		assertTrue(NameSetupFragment.socialDialog.isShowing());
	}

	/** Runs the main thread while the photo download and the cloud request are under way. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Start.idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The head image shows the photo host's picture (64 px, the accounts' blue). */
	static boolean headShowsPhoto() {
		Bitmap b = ((BitmapDrawable) NameSetupFragment.headIV.getDrawable()).getBitmap();
		return b.getWidth() == 64 && b.getPixel(1, 1) == 0xFF3B5998;
	}

	/** The photo URL as the phone setting keeps it for the next start. */
	static String storedPhotoURL() {
		String json = RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0).getString("PhoneSettingData", "");
		return new PhoneSetting().fromJson(json).headPhotoURL;
	}

	static String photoHost() {
		return Start.cloud.getPhotoUrl();
	}

	@Test
	public void facebookLoginWithNoBandKeptShowsPhotoAndSendsRecord() throws InterruptedException {
		MainActivity activity = start(false);
		Common.mPhoneSetting.userName = "Jo O'Hara";
		socialDialog(activity);
		TextView login = (TextView) NameSetupFragment.socialDialog.findViewById(R.id.facebook_sign_in_button);
		login.performClick();
		await(() -> headShowsPhoto() && !Start.cloud.rows("LocalUserBusinessToken", "auth").isEmpty());

		assertEquals(photoHost() + "100000000000001/picture", Common.mPhoneSetting.headPhotoURL);
		assertEquals(Common.mPhoneSetting.headPhotoURL, storedPhotoURL());
		JsonObject record = Start.cloud.rows("LocalUserBusinessToken", "auth").get(0);
		assertEquals("user@localhost", record.get("EMAIL").getAsString());
		assertEquals("Jo O'Hara", record.get("NAME").getAsString());
		assertEquals("2", record.get("UID_TYPE").getAsString());
		assertEquals("0x", record.get("DID").getAsString());
		assertEquals("Log out", login.getText().toString());
	}

	@Test
	public void googleSignInShowsPhotoAndSignOutRelabels() throws InterruptedException {
		MainActivity activity = start();
		Common.mPhoneSetting.userName = "Jo O'Hara";
		socialDialog(activity);
		TextView label = (TextView) GooglePlusFragment.googlePlusButton.getChildAt(0);
		assertEquals("Sign in with Google", label.getText().toString());
		GooglePlusFragment.googlePlusButton.performClick();
		// The server keeps one record a UID: wait for this sign-in's.
		await(() -> headShowsPhoto() && Start.cloud.rows("100000000000000000001", "auth").toString().contains("Jo O'Hara"));

		int size = (int) (NameSetupFragment.dm.heightPixels / NameSetupFragment.density * 0.3f);
		assertEquals(photoHost() + "local?sz=" + size, Common.mPhoneSetting.headPhotoURL);
		assertEquals(Common.mPhoneSetting.headPhotoURL, storedPhotoURL());
		JsonObject record = Start.cloud.rows("100000000000000000001", "auth").get(0);
		assertEquals("user@localhost", record.get("EMAIL").getAsString());
		assertEquals("Jo O'Hara", record.get("NAME").getAsString());
		assertEquals("4", record.get("UID_TYPE").getAsString());
		assertEquals("0x" + StandInBand.ADDRESS.replace(":", ""), record.get("DID").getAsString());
		assertEquals("Sign out", label.getText().toString());
		assertFalse(NameSetupFragment.socialDialog.isShowing());

		// Signing out: the button asks, then forgets the account.
		NameSetupFragment.socialTV.performClick();
		Start.idle(500);
		GooglePlusFragment.googlePlusButton.performClick();
		Start.idle(500);
		Start.showingDialog("Local User").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(500);
		assertEquals("Sign in with Google", label.getText().toString());
		assertFalse(GooglePlusFragment.mPlusClient.isConnected());
		assertFalse(LocalAccount.isSignedIn(activity));
	}

	@Test
	public void heightEditWithFitOnGoesToFit() throws InterruptedException {
		// The phone's Google account was picked at an earlier sign-in: the app connects at its start.
		LocalAccount.signIn(RuntimeEnvironment.getApplication());
		MainActivity activity = start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		Start.idle(1500);
		// The Fit page's setup dialog opens with the settings; its Done closes it.
		((AlertDialog) GoogleFitEdit.gFitDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Thread.sleep(300);
		Start.idle(500);
		assertTrue(fitHeights().isEmpty());
		// The Fit page's own switch turns Fit on (and shows the setup again).
		Common.mSetting.googleFitOn = GoogleFitEdit.MASK_GOOGLE_FIT_H_HEIGHT;
		GoogleFitEdit.rootView.findViewById(R.id.googleFitCheckBox).performClick();
		assertEquals(GoogleFitEdit.MASK_GOOGLE_FIT_ON | GoogleFitEdit.MASK_GOOGLE_FIT_H_HEIGHT, Common.mSetting.googleFitOn);

		SettingFragment.displayViewFLs[5].performClick();
		Start.idle(1500);
		EditText height = (EditText) SettingFragment.editView.findViewById(R.id.heightEditText);
		height.setText("180");
		height.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(() -> !fitHeights().isEmpty());
		assertEquals(1.80f, fitHeights().get(0).getDataSets().get(0).getDataPoints().get(0).getValue(Field.FIELD_HEIGHT).asFloat(), 0.001f);
	}

	@Test
	public void googleSignInStartsCaptureAndBandStepsReachFitHistory() throws InterruptedException {
		MainActivity activity = start();
		Common.mSetting.googleFitOn = GoogleFitEdit.MASK_GOOGLE_FIT_ON | GoogleFitEdit.MASK_GOOGLE_FIT_RT_STEPS;
		socialDialog(activity);
		GooglePlusFragment.googlePlusButton.performClick();
		await(() -> GoogleFit.mPlusClient.isConnected());
		// onConnected starts capture 3 s later; its first round (1 min) reads today's status from the band.
		Start.idle(3000 + 60000 + 2500);
		Thread.sleep(300);
		Start.idle(300);
		new GoogleFit.GoogleFitLoadData().execute("");
		await(() -> Start.showingDialog("Google Fit history") != null);
		String shown = Start.dialogText(Start.showingDialog("Google Fit history"));
		assertTrue(shown, shown.contains("com.google.step_count.delta") && shown.contains("" + Start.band.days.get(0).steps));

		// The setup dialog's Done starts capture again: location is still recorded.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		Start.idle(1500);
		((AlertDialog) GoogleFitEdit.gFitDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(500);
		assertEquals(FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED, Fitness.RecordingApi.subscribe(GoogleFit.mPlusClient, DataType.TYPE_LOCATION_SAMPLE).await(1, TimeUnit.SECONDS).getStatusCode());
	}

	@Test
	public void googleClickWhileConnectingClosesProgressOnceConnected() {
		LocalAccount.signIn(RuntimeEnvironment.getApplication());
		MainActivity activity = start();
		activity.findViewById(R.id.todayLinearLayout).performClick();
		Start.idle(1000);
		// The social dialog's Google+ part connects anew; a click before the answer shows the progress.
		NameSetupFragment.socialTV.performClick();
		GooglePlusFragment.googlePlusButton.performClick();
		assertTrue(GooglePlusFragment.mConnectionProgressDialog.isShowing());
		Start.idle(500);
		assertTrue(GooglePlusFragment.mPlusClient.isConnected());
		assertFalse(GooglePlusFragment.mConnectionProgressDialog.isShowing());
	}

	/** What the Fit store answers for heights of the last day. */
	static List<Bucket> fitHeights() {
		long now = System.currentTimeMillis();
		DataReadRequest request = new DataReadRequest.Builder().aggregate(DataType.TYPE_HEIGHT, DataType.TYPE_HEIGHT)
				.setTimeRange(now - 86400000L, now + 60000, TimeUnit.MILLISECONDS).build();
		return Fitness.HistoryApi.readData(GoogleFit.mPlusClient, request).await(1, TimeUnit.SECONDS).getBuckets();
	}
}
