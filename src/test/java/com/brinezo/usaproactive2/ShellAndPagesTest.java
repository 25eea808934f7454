/*
 * Robolectric tests that launch MainActivity, usually after storeDays has written a profile, ten
 * day records and two nights as Gson JSON into the app's preferences. They read results back from
 * views, dialogs, started intents and the graph bitmaps the fragments keep in static fields.
 * Helpers build the day bytes and night slot arrays, walk view trees for texts or for the
 * on-screen view with an id, and drive pickers, swipes and two-finger gestures. Bar heights are
 * measured by scanning a bitmap column for a colour. The app keeps its lists, band link and tab
 * host in statics, so freshProcess clears them before each test, and the tests run in name order.
 */
package com.brinezo.usaproactive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.brinezo.usaproactive2.host.Start;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The shell (start, pages and tabs, drawer, menu) and the data pages (activity, history, sleep,
 * weight), each from the app's start with the day records put where the app loads them from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellAndPagesTest {

	/**
	 * Pixel colours compared with the graph bitmaps: BAR is the history bar colour, and the sleep
	 * day graph's light slots are checked against the same value; DEEP is the deep-sleep colour.
	 */
	private static final int BAR = Color.parseColor("#BA71AB"), DEEP = Color.parseColor("#520F3D");
	/**
	 * Values for the 144 ten-minute slots of a night; the tests rely only on which of the three
	 * each slot holds.
	 */
	private static final short S_DEEP = (short) 0x8005, S_LIGHT = (short) 0x8015, S_AWAKE = (short) 0x8030;

	/** A day as the band reports it: 70 cm per step, BMR 1500 kcal, a 10000-step goal, km. */
	private static History day(String date, int steps, int exMinutes, int kg) {
		// calPerStep depends on the day's weight: 60 kg gives 60 × 693 − 4500 = 37080 and 70 kg
		// gives 44010, so each stored day carries its own weight value.
		int calPerStep = kg * 693 - 4500, dist = 7000, bmr = 150000, goal = 10000;
		// Sixteen bytes of little-endian fields: steps in bytes 0–2, exercise minutes in 3–4, goal
		// in 5–6 with byte 7 left 0, the per-step distance in 8–9, calPerStep in 10–12 with 0x80
		// OR'd into byte 12, and BMR in 13–15. The (byte) cast keeps the low eight bits of each
		// shift, so 10000 steps become 0x10, 0x27, 0x00.
		byte[] h = {(byte) steps, (byte) (steps >> 8), (byte) (steps >> 16), (byte) exMinutes, (byte) (exMinutes >> 8),
				(byte) goal, (byte) (goal >> 8), 0, (byte) dist, (byte) (dist >> 8),
				(byte) calPerStep, (byte) (calPerStep >> 8), (byte) ((calPerStep >> 16) | 0x80), (byte) bmr, (byte) (bmr >> 8), (byte) (bmr >> 16)};
		return new History(date, h);
	}

	/**
	 * Fills data from index from up to, but not including, to, in place, and wraps that same
	 * array, so records built on one array all see later fills.
	 */
	private static MicroActivity slots(String date, int from, int to, short value, short[] data) {
		Arrays.fill(data, from, to, value);
		return new MicroActivity(date, data);
	}

	/** A complete profile, ten days and two nights in the app's preferences, as the app writes them. */
	private static void storeDays() {
		Setting s = new Setting();
		s.unsetAll();
		s.gender = 1; s.age = 30; s.height = 175; s.weight = 70; s.sLength = 75;
		s.goalAlert = 0; s.goal = 10000; s.goalUnit = 0; s.distUnit = (byte) -128;
		// Oldest to newest: Mar 02–03 fall in one week, Mar 09–14 in the next, and Mar 31 and Apr
		// 01 in the newest week, which the week and month pickers below rely on; Apr 01 is the
		// newest day the pages open on.
		List<History> days = Arrays.asList(day("2015-03-02", 10000, 90, 60), day("2015-03-03", 5000, 30, 61),
				day("2015-03-09", 8000, 60, 62), day("2015-03-10", 2000, 10, 63), day("2015-03-11", 3000, 10, 64),
				day("2015-03-12", 4000, 10, 65), day("2015-03-13", 6000, 10, 66), day("2015-03-14", 7000, 10, 67),
				day("2015-03-31", 9000, 45, 68), day("2015-04-01", 12000, 120, 70));
		// One array holds the whole Apr 01 night because all three fills write into it. The record
		// kept in the list therefore has deep slots 0–11, light slots 12–23 and awake slots 24–29,
		// that is two hours deep and two light. The records returned by the first two calls are
		// dropped.
		short[] night = new short[144];
		slots("2015-04-01", 0, 12, S_DEEP, night);
		slots("2015-04-01", 12, 24, S_LIGHT, night);
		// Mar 31 has only slots 30–35 set to deep: six slots, one hour.
		List<MicroActivity> nights = Arrays.asList(slots("2015-03-31", 30, 36, S_DEEP, new short[144]),
				slots("2015-04-01", 24, 30, S_AWAKE, night));
		Gson gson = new Gson();
		// commit writes synchronously, so the three keys are stored before the app is launched and
		// reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0).edit()
				.putString("settingData", gson.toJson(s)).putString("history", gson.toJson(days))
				.putString("microActivity", gson.toJson(nights)).commit();
	}

	/**
	 * Reads the static tab host, so it works only after MainActivity has built it.
	 */
	private static View tab(int i) {
		return MainActivity.mTabHost.getTabWidget().getChildTabViewAt(i);
	}

	/** Every text under v, shown or not (rows of a list scrolled away count too). */
	private static String texts(View v) {
		// Depth-first in child order, each text followed by '|', which lets tests match rows such
		// as 'Apr 01|12000|…'.
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The view with that id on the page that is on screen. */
	private static View shown(View root, int id) {
		// A match must have the id, be shown and have a visible rectangle. This returns the copy
		// on the page in view rather than one from a neighbouring pager page that shares the id.
		if (root.getId() == id && root.isShown() && root.getGlobalVisibleRect(new android.graphics.Rect())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = shown(((ViewGroup) root).getChildAt(i), id);
				if (v != null) return v;
			}
		}
		// null when no view with that id is on screen.
		return null;
	}

	/** The user turns the picker to a position. */
	private static void pick(NumberPicker picker, int value) throws Exception {
		// setValue does not notify the value-change listener, so the private setValueInternal is
		// called with notify true to run the listener as a user's turn does.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(picker, value, true);
		// Lets work posted by the listener run before the caller reads the result.
		Start.idle(100);
	}

	/** A finger sweeps from right to left across the pager. */
	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 90% of the width and makes six moves 10 ms apart, each 12%
		// further left. It lifts at 18% after 70 ms, a short fast sweep across the pager.
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 6; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.12f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, w * 0.18f, y, 0));
		// Idles long enough for the page scroll to settle before the current item is read.
		Start.idle(1000);
	}

	private static MotionEvent fingers(long time, int action, float y, float x0, float x1) {
		// Two finger pointers with ids 0 and 1 on one line y; pointer count 2 is what
		// ACTION_POINTER_DOWN and a two-finger ACTION_MOVE need.
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i].x = i == 0 ? x0 : x1;
			c[i].y = y;
			c[i].pressure = 1;
			c[i].size = 1;
		}
		// Down time is 40 ms before the event time. The arguments after the coordinates are meta
		// state, button state, x and y precision 1, device, edge flags, source and flags.
		return MotionEvent.obtain(time - 40, time, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Height in bitmap pixels of the bar of that colour standing on baseY at x. */
	private static int bar(Bitmap bm, int x, int topY, int baseY, int colour) {
		// Scans from topY downward; the first pixel of the colour is the bar's top. A pixel at y =
		// 280 with base 880 gives 600. Anything of that colour higher in the column is measured
		// instead, and 0 means no pixel matched.
		for (int y = topY; y < baseY; y++) {
			if (bm.getPixel(x, y) == colour) return baseY - y;
		}
		return 0;
	}

	private static int[] weekBars(int... days) {
		int[] h = new int[days.length];
		// Day d of the week (0 is its first day) is sampled at x = 133 × (d + 1) + 44, so d = 3
		// reads x = 576. Bars stand on y = 880 and are searched from y = 80.
		for (int i = 0; i < days.length; i++) h[i] = bar(HistoryGraphFragment.bm, 133 * (days[i] + 1) + 44, 80, 880, BAR);
		return h;
	}

	private static int[] monthBars(int totalDays, int... days) {
		// Integer division: 30 days give w = 1200 / 32 = 37, and 31 days give 36, so day 31 of
		// March is read at 36 × 31 + 12 = 1128.
		int w = 1200 / (totalDays + 2);
		int[] h = new int[days.length];
		for (int i = 0; i < days.length; i++) h[i] = bar(HistoryGraphFragment.bm, w * days[i] + 12, 80, 880, BAR);
		return h;
	}

	private static void assertHeights(int[] expected, int[] actual) {
		for (int i = 0; i < expected.length; i++) {
			// Each height may be off by up to 6 pixels; the failure message shows the whole
			// measured array.
			assertEquals(Arrays.toString(actual), expected[i], actual[i], 6);
		}
	}

	/** A new process: the app's lists and band start empty. */
	@Before
	public void freshProcess() {
		// Statics outlive a test within one run, so the lists and band link are reset here as a
		// new process would start them.
		Common.history = new ArrayList<>();
		Common.microActivity = new ArrayList<>();
		Common.sleepListData = new ArrayList<>();
		Common.mBLE = null;
	}

	/** Sorted first: a fresh install is the process's first start (BLE keeps state in statics). */
	@Test
	public void aFreshStartShowsTheActivityPageAndTheBleTabs_tabsAndSwipesChangeThePage() {
		MainActivity activity = Start.launch(false).get();
		Start.idle(1000);
		String screen = Start.screenTexts(activity.getWindow().getDecorView());

		// The date header shows the phone's current day in this format, followed by a newline.
		String today = new SimpleDateFormat("MMM dd yyyy", Locale.US).format(Calendar.getInstance().getTime());
		assertTrue(screen, screen.contains(today + "\n"));
		assertTrue(screen, screen.contains("Never synced before"));
		// Tab titles in order; indexes 0 to 4 are what tab(i) and the pager's current item use
		// below.
		assertTrue(screen, screen.contains("Activity\nWeight\nHistory\nSleep\nExtra\n"));
		assertTrue(screen, screen.contains("Steps\n-\nCalories\n-"));
		assertNotNull(Start.showingDialog("Please complete personal profile setup."));
		assertEquals(0, MainActivity.myViewPager.getCurrentItem());

		// A tab click moves the main pager to the same index.
		tab(2).performClick();
		Start.idle(500);
		assertEquals(2, MainActivity.myViewPager.getCurrentItem());
		tab(1).performClick();
		Start.idle(500);
		assertEquals(1, MainActivity.myViewPager.getCurrentItem());
		// the Weight page holds no pager of its own, so the swipe moves the main pager
		swipeLeft(MainActivity.myViewPager);
		assertEquals(2, MainActivity.myViewPager.getCurrentItem());
		// After the swipe the tab host follows the pager too.
		assertEquals(2, MainActivity.mTabHost.getCurrentTab());
		assertFalse(Common.mPhoneSetting.inValidApp);
		assertFalse(activity.isFinishing());
	}

	/** A phone with NFC where BLE is not chosen yet (tech 0), in a new process: no tab host yet. */
	private static MainActivity launchOnNfcPhone(boolean locationGranted) {
		// Reports NFC as present; location is granted only when asked, so the two tests below
		// differ only in that.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		if (locationGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The tab host is static; clearing it makes this launch build it as a first start would.
		MainActivity.mTabHost = null;
		MainActivity activity = Start.launch(false).get();
		Start.idle(1000);
		return activity;
	}

	@Test
	public void nfcPhoneWithLocationGrantedBeforeStartsOnTheBlePages() {
		MainActivity activity = launchOnNfcPhone(true);
		String screen = Start.screenTexts(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Activity\nWeight\nHistory\nSleep\nExtra\n"));
		// With location granted before start, start-up leaves tech at 1 on a phone that began at
		// 0.
		assertEquals(1, Common.mPhoneSetting.tech);
	}

	@Test
	public void nfcPhoneGrantingLocationAtThePromptGetsTheBlePages() {
		MainActivity activity = launchOnNfcPhone(false);
		String screen = Start.screenTexts(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Activity\nWeight\nHistory\nSleep\nExtra\n"));
		// Tab 4, Extra, is reachable on this path too.
		tab(4).performClick();
		Start.idle(500);
		assertEquals(4, MainActivity.myViewPager.getCurrentItem());
	}

	@Test
	public void drawerRowRecoloursAndMenuDialogsOfferTheirChoices() throws Exception {
		storeDays();
		MainActivity activity = Start.launch(false).get();
		Start.idle(1000);

		// Drawer row 2 recolours the shell: the tab bar background becomes #2E6B2A and tab text
		// takes entry 2 of Common.tColor30.
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		assertEquals(Color.parseColor("#2E6B2A"), ((ColorDrawable) MainActivity.mTabHost.getTabWidget().getBackground()).getColor());
		assertEquals(Common.tColor30[2], ((TextView) tab(0).findViewWithTag("tv")).getCurrentTextColor());

		shadowOf(activity).clickMenuItem(R.id.action_about);
		Start.idle(100);
		String about = Start.dialogText(Start.showingDialog("About"));
		// (?s) lets '.' cross newlines, so the version line and a build timestamp with seconds and
		// a fraction may sit anywhere in the text.
		assertTrue(about, about.matches("(?s).*Version 1\\.0.*Built on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\..*"));

		// The share intent is read back through the model kept for the default share history file;
		// it carries PNG files as a list of stream URIs.
		Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("image/png", share.getType());
		Uri png = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// The first file is read from disk and decoded, so an empty or broken file fails rather
		// than only a missing path.
		byte[] image = Files.readAllBytes(new File(png.getPath()).toPath());
		assertTrue(BitmapFactory.decodeByteArray(image, 0, image.length).getWidth() > 0);

		shadowOf(activity).clickMenuItem(R.id.action_export);
		Start.idle(100);
		// The export dialog has an empty title; its daily button starts a chooser that wraps the
		// mail intent with the CSV attached.
		Start.showingDialog("").findViewById(R.id.export_daily).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String csv = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		// Mar 02 has no stored night, so its last two columns are '-'; Apr 01 shows 2.0 and 2.0
		// from its two deep and two light hours.
		assertTrue(csv, csv.contains("2015-03-02,10000,1870,1.5,-,-\n"));
		assertTrue(csv, csv.contains("2015-04-01,12000,2028,2.0,2.0,2.0\n"));

		shadowOf(activity).clickMenuItem(R.id.action_reset);
		Start.idle(100);
		AlertDialog reset = Start.showingDialog("Reset");
		assertNotNull(reset);
		// A row counts only if it is visible and has a click listener, and all six must.
		int rows = 0;
		for (int id : new int[]{R.id.reset_all_data, R.id.reset_band_all, R.id.reset_band_today_step, R.id.reset_band_all_data,
				R.id.reset_band_shipping_mode, R.id.reset_cloud_data_local_data}) {
			if (reset.findViewById(id).getVisibility() == View.VISIBLE && reset.findViewById(id).hasOnClickListeners()) rows++;
		}
		assertEquals(6, rows);
		// Closed before the next menu item opens its own dialog.
		reset.dismiss();

		shadowOf(activity).clickMenuItem(R.id.action_ble);
		Start.idle(100);
		String ble = Start.dialogText(Start.showingDialog("Primary BLE Device"));
		assertTrue(ble, ble.contains("Calibrate Analog Clock"));
	}

	@Test
	public void activityPageShowsTheStoredDaysAndMovesBetweenThem() {
		storeDays();
		MainActivity activity = Start.launch(false).get();
		Start.idle(1000);
		// The pager holds several wheel pages with the same ids, so shown picks the one on screen.
		View page = activity.findViewById(R.id.pager);

		// Apr 01: 12000 steps at 70 cm are 8.40 km, 120 exercise minutes are 2.00 hr, deep slots
		// 0–11 are 2.00 hr, and 12000 against a 10000 goal is 120%.
		assertEquals("12000", ((TextView) shown(page, R.id.stepValueTextView)).getText().toString());
		assertEquals("2028 kcal", ((TextView) shown(page, R.id.caloriesValueTextView)).getText().toString());
		assertEquals("8.40 km", ((TextView) shown(page, R.id.distanceValueTextView)).getText().toString());
		assertEquals("2.00 hr", ((TextView) shown(page, R.id.exTimeValueTextView)).getText().toString());
		assertEquals("2.00 hr", ((TextView) shown(page, R.id.deepSleepValueTextView)).getText().toString());
		assertEquals("120%", ((TextView) shown(page, R.id.mainTextView)).getText().toString());

		// The right arrow steps to the older day, Mar 31: 9000 steps are 6.30 km, 45 minutes are
		// 0.75 hr, and six deep slots are 1.00 hr.
		shown(page, R.id.rightArrowImageView).performClick();
		Start.idle(1000);
		assertEquals("9000", ((TextView) shown(page, R.id.stepValueTextView)).getText().toString());
		assertEquals("1883 kcal", ((TextView) shown(page, R.id.caloriesValueTextView)).getText().toString());
		assertEquals("6.30 km", ((TextView) shown(page, R.id.distanceValueTextView)).getText().toString());
		assertEquals("0.75 hr", ((TextView) shown(page, R.id.exTimeValueTextView)).getText().toString());
		assertEquals("1.00 hr", ((TextView) shown(page, R.id.deepSleepValueTextView)).getText().toString());
	}

	/** Android rebuilds a wheel page from its saved state when it recreates the page's activity. */
	@Test
	public void activityWheelPageRebuiltFromItsSavedStateShowsItsDay() {
		storeDays();
		// This launch loads the stored days into Common.history, which the fragment reads; the
		// host below is a plain FragmentActivity.
		Start.launch(false).get();
		Start.idle(1000);
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		ActivityWheelFragment wheel = new ActivityWheelFragment();
		// Index 8 of the stored list is Mar 31, and 9000 steps against 10000 gives 90%.
		wheel.setIndex(8);
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, wheel, "wheel").commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// State saved from the first host sets up a second one, so the fragment manager recreates
		// the fragment from that bundle and not from setIndex.
		Bundle saved = new Bundle();
		host.saveInstanceState(saved);
		FragmentActivity again = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();
		// Found again by its tag; mView is the recreated fragment's root.
		View page = ((ActivityWheelFragment) again.getSupportFragmentManager().findFragmentByTag("wheel")).mView;
		assertEquals("90%", ((TextView) page.findViewById(R.id.mainTextView)).getText().toString());
		assertEquals("Mar 31", ((TextView) page.findViewById(R.id.subTextView)).getText().toString());
	}

	@Test
	public void historyGraphsAndListFollowTheChosenWeekAndMonth() throws Exception {
		storeDays();
		MainActivity activity = Start.launch(false).get();
		tab(2).performClick();
		Start.idle(1000);

		// newest week: Tue 9000, Wed 12000 steps against a 12000 maximum (800 px)
		assertHeights(new int[]{0, 0, 600, 800, 0}, weekBars(0, 1, 2, 3, 4));
		// Rows are newest first: date, steps, calories, exercise as hh:mm, then percent of goal.
		String list = texts(HistoryListFragment.historyTable);
		assertTrue(list, list.startsWith("Apr 01|12000|2028|02:00|120"));
		assertTrue(list, list.contains("Mar 31|9000|1883|00:45|90"));

		// Value 2 is the week holding Mar 02–03. Mon Mar 02's 10000 steps are that week's maximum
		// at 800 px, so Mar 03's 5000 is 400; Mar 09 belongs to the next week.
		pick((NumberPicker) activity.findViewById(R.id.numberPickerHistoryWeek), 2);
		assertHeights(new int[]{0, 800, 400, 0}, weekBars(0, 1, 2, 3));
		list = texts(HistoryListFragment.historyTable);
		assertTrue(list, list.startsWith("Mar 03|5000|1688|00:30|50"));
		assertFalse(list, list.contains("Mar 09"));

		// The inner tab switches to months; the month view opens on April, 30 days, where Apr 01
		// is the only bar.
		HistoryFragment history = Common.getHistoryFragment();
		history.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		Start.idle(500);
		assertHeights(new int[]{800, 0}, monthBars(30, 1, 2));
		assertTrue(texts(HistoryListFragment.historyTable).startsWith("Apr 01|12000|"));

		// Value 1 is March, scaled to its own maximum: Mar 02's 10000 is 800 px, Mar 03 is 400,
		// Mar 31's 9000 is 720, and Mar 01 and 30 have no record.
		pick((NumberPicker) activity.findViewById(R.id.numberPickerHistoryMonth), 1);
		assertHeights(new int[]{0, 800, 400, 720, 0}, monthBars(31, 1, 2, 3, 31, 30));
		list = texts(HistoryListFragment.historyTable);
		assertTrue(list, list.startsWith("Mar 31|9000|"));
		assertTrue(list, list.contains("Mar 02|10000|1870|01:30|100"));
		assertFalse(list, list.contains("Apr 01"));
	}

	@Test
	public void historyDistanceGraphDrawsTheDistanceGoal() {
		storeDays();
		Start.launch(false).get();
		tab(2).performClick();
		Start.idle(1000);
		// the newest day was kept with a 5 km goal (goal unit 0x40 in the top bits of byte 7)
		byte[] h = Common.history.get(Common.history.size() - 1).hData;
		// hData is the kept record's own array, so these writes change what the graph draws next
		// without storing anything.
		h[5] = 5; h[6] = 0; h[7] = 0x40;
		// The first click shows distance and the second shows steps again; at 70 cm a step both
		// give the same 600 and 800 px ratios.
		View stepTab = HistoryGraphFragment.mTabHost.getTabWidget().getChildAt(0);
		stepTab.performClick();
		// distance: Tue 6.30 km, Wed 8.40 km (800 px); the goal line at 5 km
		assertHeights(new int[]{600, 800}, weekBars(2, 3));
		// The cyan goal line is read in Wed's column: 5 km against the 8.40 km maximum is 5 / 8.4
		// × 800 ≈ 476 px.
		assertEquals(476, bar(HistoryGraphFragment.bm, 133 * 4 + 44, 80, 880, Color.CYAN), 6);
		stepTab.performClick();
		assertHeights(new int[]{600, 800}, weekBars(2, 3));
	}

	@Test
	public void sleepGraphsAndListFollowTheChosenDayWeekAndMonth() throws Exception {
		storeDays();
		MainActivity activity = Start.launch(false).get();
		tab(3).performClick();
		Start.idle(1000);
		// One reference is kept and read again after every picker and tab change below.
		Bitmap bm = SleepGraphFragment.bbm;

		// day graph of Apr 01: 10-minute slots at x = 100 + slot * 1200/172.8
		assertEquals(DEEP, bm.getPixel(100 + (int) Math.round(5 * 6.944), 800));
		// Slot 5 lies in the deep run 0–11, slot 15 in the light run 12–23, and slot 26 in the
		// awake run 24–29, which is drawn white; all three are read at y = 800.
		assertEquals(Color.parseColor("#BA71AB"), bm.getPixel(100 + (int) Math.round(15 * 6.944), 800));
		assertEquals(Color.WHITE, bm.getPixel(100 + (int) Math.round(26 * 6.944), 800));
		String list = texts(SleepListFragment.sleepTable);
		// The counts 12 and 6 match the night's deep and awake slots.
		assertEquals(list, 12, list.split("Deep sleep").length - 1);
		assertEquals(list, 6, list.split("Awake").length - 1);

		// Value 1 is Mar 31: slot 5 is no longer deep, its deep run starts at slot 30, and six
		// deep entries are listed.
		pick((NumberPicker) activity.findViewById(R.id.numberPickerSleepDay), 1);
		assertNotEquals(DEEP, bm.getPixel(100 + (int) Math.round(5 * 6.944), 800));
		assertEquals(DEEP, bm.getPixel(100 + (int) Math.round(32 * 6.944), 800));
		list = texts(SleepListFragment.sleepTable);
		assertEquals(list, 6, list.split("Deep sleep").length - 1);

		SleepFragment sleep = Common.getSleepFragment();
		sleep.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		Start.idle(500);
		// week of Mar 29: Tue 0 h light / 1 h deep, Wed 2 h / 2 h (750 px)
		float col = 1200 / 8.4f;
		// A week spans 8.4 column widths of 1200 / 8.4 ≈ 142.9 px, and column i's centre is 100 +
		// i × col + col / 2, so Tue reads x = 457. Deep bars scale to the week's largest, Wed's 2
		// h at 750 px, so 1 h is 375.
		assertEquals(375, bar(bm, (int) (100 + 2 * col + col / 2), 75, 825, DEEP), 6);
		assertEquals(750, bar(bm, (int) (100 + 3 * col + col / 2), 75, 825, DEEP), 6);
		// col / 6 samples the light part of Tue's column, where 0 h of light draws nothing.
		assertEquals(0, bar(bm, (int) (100 + 2 * col + col / 6), 75, 825, Color.parseColor("#BA71AB")));
		list = texts(SleepListFragment.sleepTable);
		// Exactly two rows, newest first; the fourth and fifth fields of each are the light and
		// deep hours.
		assertTrue(list, list.matches("(?s)Apr 01\\|[^|]*\\|[^|]*\\|2\\.00\\|2\\.00\\|Mar 31\\|[^|]*\\|[^|]*\\|0\\.00\\|1\\.00\\|"));

		sleep.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		Start.idle(500);
		pick((NumberPicker) activity.findViewById(R.id.numberPickerSleepMonth), 1);
		// A March column is 1200 / 37.2 ≈ 32.3 px. Mar 31 is column 30 and, as March's only night,
		// sets the 750 px maximum.
		col = 1200 / (1.2f * 31);
		assertEquals(750, bar(bm, (int) (100 + 30 * col + col / 2), 75, 825, DEEP), 6);
		assertTrue(texts(SleepListFragment.sleepTable).startsWith("Mar 31|"));
	}

	@Test
	public void weightResultAndChartShowTheDaysAndMoveBetweenThem() {
		storeDays();
		MainActivity activity = Start.launch(false).get();
		tab(1).performClick();
		Start.idle(1000);

		// Apr 01's record carries 70 kg.
		assertEquals("70", WeightResultFragment.weightValueTV.getText().toString());
		assertEquals("22", WeightResultFragment.bmiValueTV.getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.weightdatetv)).getText().toString().startsWith("2015-04-01 "));
		// The panel three levels above the value takes the drag.
		View panel = (View) WeightResultFragment.weightValueTV.getParent().getParent().getParent();
		long t = SystemClock.uptimeMillis();
		// A 20 px downward drag, with no ACTION_UP, already moves to the previous day, Mar 31 at
		// 68 kg.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 120, 0));
		assertEquals("68", WeightResultFragment.weightValueTV.getText().toString());
		assertEquals("20", WeightResultFragment.bmiValueTV.getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.weightdatetv)).getText().toString().startsWith("2015-03-31 "));

		((WeightFragment) Common.arrFragment[1]).mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		Start.idle(500);
		assertEquals("Current", WeightChartFragment.currentTitleTV.getText().toString());
		assertEquals("70.00", WeightChartFragment.currentValueTV.getText().toString());
		View graph = WeightChartFragment.graphLL;
		// Touches are placed in a 1600 × 1200 layout scaled to the view's real size; a 100-unit
		// drag to the right selects Mar 31, shown by date and value instead of 'Current'.
		float sx = graph.getWidth() / 1600f, sy = graph.getHeight() / 1200f;
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600 * sx, 600 * sy, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 700 * sx, 600 * sy, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 700 * sx, 600 * sy, 0));
		assertEquals("2015-03-31", WeightChartFragment.currentTitleTV.getText().toString());
		assertEquals("68.00", WeightChartFragment.currentValueTV.getText().toString());
		// two fingers close in horizontally: the window widens back to the newest day
		float w = graph.getWidth(), y = 600 * sy;
		// Second finger down at the right edge; the gap then shrinks from 84% to 72% to 60% of the
		// width.
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 0.16f * w, y, 0));
		graph.dispatchTouchEvent(fingers(t + 40, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, 0.16f * w, w));
		graph.dispatchTouchEvent(fingers(t + 50, MotionEvent.ACTION_MOVE, y, 0.16f * w, 0.88f * w));
		graph.dispatchTouchEvent(fingers(t + 60, MotionEvent.ACTION_MOVE, y, 0.16f * w, 0.76f * w));
		assertEquals("Current", WeightChartFragment.currentTitleTV.getText().toString());
		assertEquals("70.00", WeightChartFragment.currentValueTV.getText().toString());
		// a new touch whose two fingers move right together: the second finger ends the drag
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 0.16f * w, y, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_DOWN, 0.3f * w, y, 0));
		graph.dispatchTouchEvent(fingers(t + 90, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, 0.3f * w, 0.6f * w));
		// Both fingers move 0.1 width right and the title stays 'Current', so no drag picked an
		// older day.
		graph.dispatchTouchEvent(fingers(t + 100, MotionEvent.ACTION_MOVE, y, 0.4f * w, 0.7f * w));
		assertEquals("Current", WeightChartFragment.currentTitleTV.getText().toString());

		// A sync brings a new day: the page follows the history as the other pages do.
		Common.history.add(day("2015-04-02", 11000, 60, 72));
		// Called directly as a sync would, after Apr 02 at 72 kg was added; both the result panel
		// and the chart's value move to it.
		Common.updateHistoryGraphics();
		Start.idle(500);
		assertEquals("72", WeightResultFragment.weightValueTV.getText().toString());
		assertEquals("23", WeightResultFragment.bmiValueTV.getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.weightdatetv)).getText().toString().startsWith("2015-04-02 "));
		assertEquals("72.00", WeightChartFragment.currentValueTV.getText().toString());
	}
}
