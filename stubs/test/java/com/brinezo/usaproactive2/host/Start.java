/*
 * The host's part of the app's start. Android is this app's host; here Robolectric plays it.
 * Start launches MainActivity as Android would (the manifest's launcher intent, the whole
 * lifecycle) on a phone with Bluetooth LE, answers the permission prompts as a user who grants
 * them would, prints what the screen shows and writes a screenshot to target/screenshot.png.
 * It also starts the cloud server stand-in on a loopback port and points the app's cloud
 * setting (preference "cloudURL") at it. It holds no app logic. README's start command runs it:
 * mvn -q test -Dtest=Start
 */
package com.brinezo.usaproactive2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinezo.usaproactive2.MainActivity;
import com.brinezo.usaproactive2.NotificationInterceptor;
import com.brinezo.usaproactive2.R;
import com.brinezo.usaproactive2.band.StandInBand;
import com.brinezo.usaproactive2.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Robolectric's TabHost shadow keeps tabs to itself; these let the platform's TabHost work. */
	@Implements(TabHost.class)
	public static class PlainTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}

	/** Robolectric's package manager takes no package-monitor callbacks (ShareActionProvider registers one). */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class PlainPackageMonitor {
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}

		@Implementation
		protected void unregister() {
		}
	}

	/** The cloud server stand-in on a loopback port, started once. */
	public static CloudServer cloud;

	/** The stand-in wristband that preparePhone puts in range. */
	public static StandInBand band;

	/**
	 * The phone: Bluetooth LE on, the app's notification listener enabled by the user, its beep
	 * playable; the band, holding a week of days, in range or not; the app's cloud setting at the
	 * local server.
	 */
	public static void preparePhone(boolean bandInRange) {
		Application app = RuntimeEnvironment.getApplication();
		try {
			if (cloud == null) {
				cloud = new CloudServer(0);
				cloud.start();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		app.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE).edit().putString("cloudURL", cloud.getUrl()).putString("graphURL", cloud.getPhotoUrl()).commit();
		app.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE).edit().putString("photo", cloud.getPhotoUrl() + "local?sz=50").commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				app.getPackageName() + "/" + NotificationInterceptor.class.getName());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beepbeep),
				new ShadowMediaPlayer.MediaInfo(1500, 0));
		band = new StandInBand(StandInBand.NAME, StandInBand.ADDRESS, 7);
		if (bandInRange) {
			band.comeInRange();
		}
	}

	/** Launches the app with the band in range. */
	public static ActivityController<MainActivity> launch() {
		return launch(true);
	}

	/** Launches the app through its launcher intent and answers the prompts; MainActivity stays alive. */
	public static ActivityController<MainActivity> launch(boolean bandInRange) {
		preparePhone(bandInRange);
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		answerPrompts(controller.get());
		return controller;
	}

	/** Answers the permission prompts as a user who grants them; other dialogs stay open. */
	public static void answerPrompts(Activity activity) {
		Object answered = null;
		for (int round = 0; round < 6; round++) {
			idle(100);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			AlertDialog prompt = showingDialog("Access");
			if (request != null && request != answered) {
				answered = request;
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
				Intent result = new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
				shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
						Activity.RESULT_OK, result);
			} else if (prompt != null) {
				prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else {
				return;
			}
		}
	}

	/** The newest dialog on screen whose title or message holds the text. */
	public static AlertDialog showingDialog(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && dialogText(shown.get(i)).contains(text)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	public static String dialogText(Dialog dialog) {
		return screenTexts(dialog.getWindow().getDecorView());
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The texts that are on screen, in layout order: the action bar first, then the page and the tabs. */
	public static String screenTexts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws IOException {
		MainActivity activity = launch().get();
		idle(3000);
		System.out.println("---- screen ----");
		System.out.print(screenTexts(activity.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("---- dialog ----");
				System.out.print(dialogText(dialog));
			}
		}
		File shot = new File("target/screenshot.png");
		screenshot(activity, shot);
		System.out.println("---- screenshot: " + shot.getAbsolutePath());
	}
}
