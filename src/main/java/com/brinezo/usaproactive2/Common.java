package com.brinezo.usaproactive2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ShareActionProvider;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's shared state and helpers, all static: the activity, settings and data lists, the lists
 * the history and sleep pages are drawn from, toasts, fonts, theme colours and screen figures, and
 * the glue between local storage, the cloud and the pages.
 */
public class Common {

	//=====================STATE=====================

	public static Activity mActivity;
	public static Setting mSetting;
	public static PhoneSetting mPhoneSetting;
	public static BLE mBLE;
	public static NFC mNFC;
	public static CloudStorage mCloudStorage;

	/**
	 * Day records, oldest first, one per date once preprocessHistData has run.
	 */
	public static List<History> history = new ArrayList<>();
	/**
	 * 10-minute activity, one record of 144 slots per date, oldest first.
	 */
	public static List<MicroActivity> microActivity = new ArrayList<>();
	public static History curHistory;
	public static List<History> networkHistory;
	public static List<MicroActivity> networkMicroActivity;
	public static Setting networkSetting;
	public static List<Weight> weight = new ArrayList<>();
	/**
	 * One record per microActivity record: the state of each slot (SLOT_* values).
	 */
	public static List<Sleep> sleep = new ArrayList<>();
	/**
	 * One night per microActivity record, same dates and order: the night that ends that morning.
	 */
	public static List<SleepListData> sleepListData = new ArrayList<>();

	/**
	 * Picker labels and, at the same position, the index in history of the period's first record.
	 * Oldest period first; only periods that hold a record are listed.
	 */
	public static List<String> historyDateStringByWeek = new ArrayList<>();
	public static List<Integer> historyDateIndexByWeek = new ArrayList<>();
	public static List<String> historyDateStringByMonth = new ArrayList<>();
	public static List<Integer> historyDateIndexByMonth = new ArrayList<>();
	/**
	 * One label per microActivity record. The week and month indexes point into sleepListData.
	 */
	public static List<String> sleepDateStringByDay = new ArrayList<>();
	public static List<String> sleepDateStringByWeek = new ArrayList<>();
	public static List<Integer> sleepDateIndexByWeek = new ArrayList<>();
	public static List<String> sleepDateStringByMonth = new ArrayList<>();
	public static List<Integer> sleepDateIndexByMonth = new ArrayList<>();

	public static Fragment[] arrFragment;
	/**
	 * 1 first start, 2 normal, 4 settings page, 5 name setup.
	 */
	public static int appMode;
	/**
	 * 0 local. Cloud: 1-3 over wifi only, 4-6 over any network; 2 and 5 keep syncing while the app
	 * runs, 3 and 6 sync on start-up only.
	 */
	public static int storageMode;
	public static volatile boolean settingLoaded;
	public static boolean isStartingUp;
	public static boolean isInFront;
	public static boolean toastEnabled;
	public static boolean isNewDevice;
	public static String deviceName;
	public static String macAddress = "";
	public static String oldMacAddress = "";
	/**
	 * lastSyncTime (UTC, yyyy-MM-dd HH:mm:ss) as it was before the current sync.
	 */
	public static String oldLastSyncTime = "";
	public static String netLastUpdated = "";
	public static volatile boolean netLastUpdatedReady;
	public static Date launchDateTime = new Date();
	public static Handler hdr = new Handler(Looper.getMainLooper());
	public static ShareActionProvider mShareActionProvider;

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public static Typeface fontl, fontr;
	public static int screenWidth, screenHeight, screenWidthDp;
	public static float screenDensity;
	/**
	 * The language names, in the order of Setting.language and R.array.lang_array.
	 */
	public static String[] language;

	/**
	 * Theme colours, indexed by mPhoneSetting.themeColorIndex in the drawer's order: blue, gray,
	 * green, white. tColor2/tColor3 colour the unselected/selected sub-tabs, tColor21 their titles,
	 * tColor20/tColor30 the unselected/selected main tab labels.
	 */
	public static int[] tColor2 = {Color.parseColor("#5B86B8"), Color.parseColor("#8C8C8C"), Color.parseColor("#6FA65C"), Color.parseColor("#E4E4E4")};
	public static int[] tColor3 = {Color.parseColor("#1F4E79"), Color.parseColor("#4D4D4D"), Color.parseColor("#2E6B2A"), Color.parseColor("#FFFFFF")};
	public static int[] tColor20 = {Color.parseColor("#B4CDE8"), Color.parseColor("#D0D0D0"), Color.parseColor("#C3E3B8"), Color.parseColor("#9E9E9E")};
	public static int[] tColor21 = {Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#520F3D")};
	public static int[] tColor30 = {Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#520F3D")};
	/**
	 * Background of the main tab bar and the action bar's sync frame, per theme.
	 */
	private static final String[] tFrameColor = {"#1F4E79", "#4D4D4D", "#2E6B2A", "#F2F2F2"};

	/**
	 * Sleep states of one 10-minute slot, as kept in Sleep.sData.
	 */
	static final byte SLOT_NO_DATA = 0, SLOT_DEEP = 1, SLOT_LIGHT = 2, SLOT_AWAKE = 3;

	private static final String TAG = "Act2Fit2";
	private static Toast toast;
	private static AlertDialog connectedDialog;

	/**
	 * Made once by MainActivity.onCreate, after mActivity is set and before the settings load.
	 */
	public Common() {
		launchDateTime = Calendar.getInstance().getTime();
		mCloudStorage = new CloudStorage();
	}

	//=====================TOASTS=====================

	public static void initToast() {
		toast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
	}

	/**
	 * Trace message: always logged, shown as a toast only while toasts are enabled and the app is in
	 * front. May carry HTML colour tags. Any thread.
	 */
	public static void printToast(String msg) {
		Log.d(TAG, msg);
		if (toastEnabled && isInFront) showToast(msg);
	}

	/**
	 * Message for the user: always shown. Any thread.
	 */
	public static void printSysToast(String msg) {
		Log.i(TAG, msg);
		showToast(msg);
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	private static void showToast(final String msg) {
		if (mActivity == null) return;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (toast == null) initToast();
				toast.setText(Html.fromHtml(msg));
				toast.show();
			}
		});
	}

	//=====================FONTS, SCREEN, THEME=====================

	/**
	 * fontl is the platform's light face, fontr its regular face.
	 */
	public static void setFonts() {
		fontl = Typeface.create("sans-serif-light", Typeface.NORMAL);
		fontr = Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/**
	 * Gives every text view under v the light face.
	 */
	public static void overrideFonts(View v) {
		new GoogleFitEdit().setAllViewsTypeFace(v, fontl);
	}

	/**
	 * Shrinks the text size until the current text fits maxWidth pixels; it never grows it.
	 */
	public static void correctWidth(TextView tv, int maxWidth) {
		if (maxWidth <= 0) return;
		Paint paint = new Paint(tv.getPaint());
		float size = tv.getTextSize();
		String text = tv.getText().toString();
		paint.setTextSize(size);
		float width = paint.measureText(text);
		if (width <= maxWidth) return;
		size = size * maxWidth / width;
		paint.setTextSize(size);
		while (size > 1 && paint.measureText(text) > maxWidth) {
			size -= 0.5f;
			paint.setTextSize(size);
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Screen size in pixels, density, width in dp, and the language names for the current locale.
	 */
	public static void getScreenDimension() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
		screenWidthDp = (int) (dm.widthPixels / dm.density);
		language = mActivity.getResources().getStringArray(R.array.lang_array);
	}

	/**
	 * Applies the theme of mPhoneSetting.themeColorIndex to the main tabs, the sync frame, the
	 * history and sleep sub-tabs and the activity table.
	 */
	public static void setThemeColor() {
		int t = mPhoneSetting.themeColorIndex;
		if (t < 0 || t >= tFrameColor.length) t = 0;

		if (MainActivity.mTabHost != null) {
			TabWidget widget = MainActivity.mTabHost.getTabWidget();
			widget.setBackgroundColor(Color.parseColor(tFrameColor[t]));
			for (int i = 0; i < widget.getChildCount(); i++) {
				TextView tv = (TextView) widget.getChildAt(i).findViewWithTag("tv");
				if (tv != null) tv.setTextColor(MainActivity.mTabHost.getCurrentTab() == i ? tColor30[t] : tColor20[t]);
			}
		}
		if (MainActivity.syncTV != null) MainActivity.setSyncTextFrameColor(tFrameColor[t]);

		HistoryFragment hf = getHistoryFragment();
		if (hf != null && hf.mTabHost != null) {
			HistoryFragment.setTabColor(hf.mTabHost);
			colourTabTitles(hf.mTabHost, tColor21[t]);
		}
		SleepFragment sf = getSleepFragment();
		if (sf != null && sf.mTabHost != null) {
			SleepFragment.setTabColor(sf.mTabHost);
			colourTabTitles(sf.mTabHost, tColor21[t]);
		}
		ActivityFragment af = getActivityFragment();
		if (af != null && af.rootView != null) af.updateActivityTableColor();
	}

	private static void colourTabTitles(TabHost tabHost, int color) {
		TabWidget widget = tabHost.getTabWidget();
		for (int i = 0; i < widget.getChildCount(); i++) {
			TextView tv = (TextView) widget.getChildAt(i).findViewWithTag("title");
			if (tv != null) tv.setTextColor(color);
		}
	}

	//=====================INPUT=====================

	/**
	 * 0 hides the divider. The divider and the wheel paint are private fields of NumberPicker; where
	 * a platform lacks them the picker keeps its look.
	 */
	public static void changeNumberPickerDividerColor(NumberPicker picker, int color) {
		try {
			Field f = NumberPicker.class.getDeclaredField("mSelectionDivider");
			f.setAccessible(true);
			f.set(picker, new ColorDrawable(color));
			picker.invalidate();
		} catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
			printToast("NumberPicker divider: " + e);
		}
	}

	public static void setNumberPickerTextColor(NumberPicker picker, int color) {
		for (int i = 0; i < picker.getChildCount(); i++) {
			View child = picker.getChildAt(i);
			if (child instanceof EditText) ((EditText) child).setTextColor(color);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			picker.setTextColor(color);
		} else {
			try {
				Field f = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
				f.setAccessible(true);
				((Paint) f.get(picker)).setColor(color);
			} catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
				printToast("NumberPicker text: " + e);
			}
		}
		picker.invalidate();
	}

	public static void hideKb(EditText et) {
		((MainActivity) mActivity).hideKeyboard(et);
	}

	/**
	 * A focused field takes the keys before its page does: BACK or ESC there closes the keyboard
	 * and leaves the field, and the next BACK reaches the page.
	 */
	public static void setESCKeyHld(final EditText et) {
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					hideKb(et);
					et.clearFocus();
				}
				return true;
			}
		});
	}

	//=====================NUMBERS AND DATES=====================

	public static int b2i(byte b) {
		return b & 0xFF;
	}

	/**
	 * Modulo that is never negative.
	 */
	public static int mod(int a, int n) {
		return ((a % n) + n) % n;
	}

	/**
	 * Cuts to two decimals, so that "%.2f" never rounds up; callers pass floats, so the cut is made
	 * on the float's decimal form (8.4f stays 8.40).
	 */
	public static double roundDown(double x) {
		return new java.math.BigDecimal(Float.toString((float) x)).setScale(2, java.math.RoundingMode.DOWN).doubleValue();
	}

	public static byte[] hexStringToByteArray(String s) {
		try {
			return Hex.decodeHex(s);
		} catch (DecoderException e) {
			printToast("hexStringToByteArray: " + e.getMessage());
			return new byte[0];
		}
	}

	private static final int[] monthIds = {R.string.C_JAN, R.string.C_FEB, R.string.C_MAR, R.string.C_APR, R.string.C_MAY, R.string.C_JUN,
			R.string.C_JUL, R.string.C_AUG, R.string.C_SEP, R.string.C_OCT, R.string.C_NOV, R.string.C_DEC};

	/**
	 * yyyy-MM-dd as month name and day, e.g. "Mar 04". Anything else is returned as it is.
	 */
	public static String formatDate(String date) {
		if (!DateUtil.isDateValid(date)) return date;
		return mActivity.getString(monthIds[Integer.parseInt(date.substring(5, 7)) - 1]) + " " + date.substring(8);
	}

	private static Date parseDay(String date) {
		if (!DateUtil.isDateValid(date)) return null;
		try {
			return dateFormat.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	//=====================HISTORY LISTS=====================

	/**
	 * Leaves history sorted by date with one record per date: records with an invalid date or a
	 * date after today are dropped, and of two records of one date the later in the list stays.
	 * Valid yyyy-MM-dd dates sort as text in date order.
	 */
	public static void preprocessHistData() {
		String today = dateFormat.format(Calendar.getInstance().getTime());
		Map<String, History> byDate = new TreeMap<>();
		for (History h : history) {
			if (h == null || !DateUtil.isDateValid(h.date) || h.date.compareTo(today) > 0) continue;
			byDate.put(h.date, h);
		}
		history = new ArrayList<>(byDate.values());
	}

	/**
	 * Rebuilds the week and month lists of the history pages from history, which must be sorted.
	 */
	public static void genHistoryDateString() {
		List<String> dates = new ArrayList<>();
		for (History h : history) dates.add(h.date);

		List<String> weekString = new ArrayList<>(), monthString = new ArrayList<>();
		List<Integer> weekIndex = new ArrayList<>(), monthIndex = new ArrayList<>();
		groupByPeriod(dates, weekString, weekIndex, monthString, monthIndex);

		historyDateIndexByWeek = weekIndex;
		historyDateStringByWeek = weekString;
		historyDateIndexByMonth = monthIndex;
		historyDateStringByMonth = monthString;
	}

	/**
	 * Groups sorted yyyy-MM-dd dates into weeks (starting on weekday 1, as the pages count them)
	 * and calendar months. For each period holding a date it adds a label and the index of the
	 * period's first date. Invalid dates belong to no period.
	 */
	private static void groupByPeriod(List<String> dates, List<String> weekString, List<Integer> weekIndex,
			List<String> monthString, List<Integer> monthIndex) {
		SimpleDateFormat weekFrom = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		SimpleDateFormat weekTo = new SimpleDateFormat("MM/dd", Locale.US);
		String lastWeek = null, lastMonth = null;

		for (int i = 0; i < dates.size(); i++) {
			Date d = parseDay(dates.get(i));
			if (d == null) continue;

			Date weekStart = DateUtil.addDays(d, 1 - DateUtil.getDayOfWeek(d));
			String week = dateFormat.format(weekStart);
			if (!week.equals(lastWeek)) {
				weekIndex.add(i);
				weekString.add(weekFrom.format(weekStart) + "-" + weekTo.format(DateUtil.addDays(weekStart, 6)));
				lastWeek = week;
			}
			String month = dates.get(i).substring(0, 7);
			if (!month.equals(lastMonth)) {
				monthIndex.add(i);
				monthString.add(month.replace('-', '/'));
				lastMonth = month;
			}
		}
	}

	//=====================SLEEP LISTS=====================

	/**
	 * Leaves microActivity sorted by date with one record per date (invalid and future dates
	 * dropped, the later of two records of a date kept) and fills sleep with each slot's state.
	 */
	public static void preprocessMicroActivityData() {
		String today = dateFormat.format(Calendar.getInstance().getTime());
		Map<String, MicroActivity> byDate = new TreeMap<>();
		for (MicroActivity m : microActivity) {
			if (m == null || !DateUtil.isDateValid(m.date) || m.date.compareTo(today) > 0) continue;
			byDate.put(m.date, m);
		}
		microActivity = new ArrayList<>(byDate.values());

		List<Sleep> states = new ArrayList<>();
		for (MicroActivity m : microActivity) {
			byte[] s = new byte[m.mData.length];
			for (int i = 0; i < s.length; i++) s[i] = slotState(m.mData[i]);
			states.add(new Sleep(m.date, s));
		}
		sleep = states;
	}

	/**
	 * A slot holds data when bit 15 is set and the low 15 bits are below 0xff. Its low byte is then
	 * deep sleep below 0x10, light sleep below 0x20, else awake.
	 */
	static byte slotState(short v) {
		if ((v & 0x8000) == 0 || (v & 0x7fff) >= 0xff) return SLOT_NO_DATA;
		if ((v & 0xff) < 0x10) return SLOT_DEEP;
		if ((v & 0xff) < 0x20) return SLOT_LIGHT;
		return SLOT_AWAKE;
	}

	/**
	 * Builds sleepListData from sleep, one night per day: the night of date D runs from 12:00 the
	 * day before (the upper half, when that day is recorded) to 11:50 on D (the lower half). Light
	 * and deep sleep are in hours; sleep time is the start of the first sleeping slot, wake time the
	 * end of the last, "" when the night holds no sleep.
	 */
	public static void genSleepListData2() {
		Map<String, Sleep> byDate = new HashMap<>();
		for (Sleep s : sleep) byDate.put(s.date, s);

		List<SleepListData> list = new ArrayList<>();
		for (Sleep s : sleep) {
			Date d = parseDay(s.date);
			Sleep before = d == null ? null : byDate.get(dateFormat.format(DateUtil.addDays(d, -1)));
			// slots 0-71 of the night: the evening before; 72-143: this morning
			byte[] night = new byte[144];
			if (before != null) System.arraycopy(before.sData, 72, night, 0, 72);
			System.arraycopy(s.sData, 0, night, 72, 72);

			int[] light = new int[2], deep = new int[2];
			int first = -1, last = -1;
			for (int i = 0; i < night.length; i++) {
				if (night[i] == SLOT_DEEP) deep[i / 72]++;
				else if (night[i] == SLOT_LIGHT) light[i / 72]++;
				else continue;
				if (first < 0) first = i;
				last = i;
			}
			SleepListData2 n = new SleepListData2(s.date, first < 0 ? "" : slotTime(first + 72), first < 0 ? "" : slotTime(last + 73),
					light[0] / 6f, light[1] / 6f, deep[0] / 6f, deep[1] / 6f);
			list.add(new SleepListData(n.date, n.sleepTime, n.wakeTime, n.upperLightSleep + n.lowerLightSleep,
					n.upperDeepSleep + n.lowerDeepSleep));
		}
		sleepListData = list;
	}

	/**
	 * Clock time of a slot boundary (slot 6 is 01:00), in 24-hour form unless the setting asks for
	 * 12-hour.
	 */
	private static String slotTime(int slot) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, (slot / 6) % 24);
		c.set(Calendar.MINUTE, (slot % 6) * 10);
		boolean hr12 = mSetting != null && mSetting.hr24 != -128;
		return new SimpleDateFormat(hr12 ? "hh:mm aa" : "HH:mm", Locale.US).format(c.getTime());
	}

	/**
	 * One label per microActivity record, in the same order.
	 */
	public static void genSleepDayString() {
		List<String> days = new ArrayList<>();
		for (MicroActivity m : microActivity) days.add(DateUtil.isDateValid(m.date) ? m.date.replace('-', '/') : m.date);
		sleepDateStringByDay = days;
	}

	/**
	 * Week and month lists of the sleep pages, with indexes into sleepListData.
	 */
	public static void genSleepWeekMonthString() {
		List<String> dates = new ArrayList<>();
		for (SleepListData s : sleepListData) dates.add(s.date);

		List<String> weekString = new ArrayList<>(), monthString = new ArrayList<>();
		List<Integer> weekIndex = new ArrayList<>(), monthIndex = new ArrayList<>();
		groupByPeriod(dates, weekString, weekIndex, monthString, monthIndex);

		sleepDateIndexByWeek = weekIndex;
		sleepDateStringByWeek = weekString;
		sleepDateIndexByMonth = monthIndex;
		sleepDateStringByMonth = monthString;
	}

	//=====================STORAGE AND CLOUD=====================

	/**
	 * Whether the cloud may be used now: cloud storage on, a network up, and wifi for the wifi-only
	 * modes.
	 */
	private static boolean cloudReachable() {
		if (storageMode <= 0) return false;
		if (!CloudStorage.haveInternet()) {
			printToast(mActivity.getString(R.string.C_INTERNET_NOT_AVAILABLE));
			return false;
		}
		if (storageMode <= 3 && !CloudStorage.isWIFIConnected()) {
			printToast(mActivity.getString(R.string.C_WIFI_NOT_AVAILABLE));
			return false;
		}
		return true;
	}

	/**
	 * Saves the settings locally and, once start-up is over, to the cloud.
	 */
	public static void saveSetting() {
		LocalStorage.saveSetting();
		if (!isStartingUp && cloudReachable()) mCloudStorage.saveSetting();
	}

	/**
	 * Makes sure mSetting exists (from local storage) before returning, then fetches the cloud copy
	 * when the cloud is in use. onLoaded, when given, runs on the main thread once that is done, or
	 * at once with the local copy alone.
	 */
	public static void loadSetting(Runnable onLoaded) {
		if (mSetting == null) {
			mSetting = new Setting();
			mSetting.unsetAll();
			LocalStorage.loadSetting();
		}
		if (cloudReachable()) mCloudStorage.loadSetting(onLoaded);
		else if (onLoaded != null) hdr.post(onLoaded);
	}

	/**
	 * Loads the stored history; when the cloud is in use it then fetches the records from the last
	 * stored date on and merges them in. With nothing stored the start-up restore does a full load.
	 */
	public static void loadHistoryDelta() {
		LocalStorage.loadHistory();
		if (history == null) history = new ArrayList<>();
		String last = "";
		for (History h : history) {
			if (h != null && DateUtil.isDateValid(h.date) && h.date.compareTo(last) > 0) last = h.date;
		}
		if (!last.equals("") && cloudReachable()) mCloudStorage.loadHistoryDelta(last);
	}

	public static void loadMicroActivityDelta() {
		LocalStorage.loadMicroActivity();
		if (microActivity == null) microActivity = new ArrayList<>();
		String last = "";
		for (MicroActivity m : microActivity) {
			if (m != null && DateUtil.isDateValid(m.date) && m.date.compareTo(last) > 0) last = m.date;
		}
		if (!last.equals("") && cloudReachable()) mCloudStorage.loadMicroActivityDelta(last);
	}

	/**
	 * After a sync: saves history locally and uploads the records dated from the previous sync's
	 * day on.
	 */
	public static void saveHistoryDiff() {
		LocalStorage.saveHistory();
		if (cloudReachable()) mCloudStorage.saveHistoryFrom(previousSyncDay());
	}

	public static void saveMicroActivityDiff() {
		LocalStorage.saveMicroActivity();
		if (cloudReachable()) mCloudStorage.saveMicroActivityFrom(previousSyncDay());
	}

	/**
	 * The local date of oldLastSyncTime (kept in UTC), or "" (everything) when there was no sync.
	 */
	private static String previousSyncDay() {
		if (oldLastSyncTime == null || oldLastSyncTime.equals("")) return "";
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return dateFormat.format(utc.parse(oldLastSyncTime));
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * First start with the cloud switched on: keeps the band, fetches the account and its settings
	 * from the cloud, and goes to normal mode when they complete the profile.
	 */
	public static void attemptToLoadBackupFromCloud() {
		mPhoneSetting.macAddress = macAddress;
		mPhoneSetting.deviceName = deviceName;
		LocalStorage.savePhoneSetting();
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				final Runnable r1 = new Runnable() {
					public void run() {
						printToast("about to check isNoneUnset");
						if (mSetting.isNoneUnset()) {
							printToast("about to switch to normal mode.");
							appMode = 2;
							LocalStorage.saveSetting();
							MainActivity.setLocaleByLang(mSetting.language);
							getScreenDimension();
							MainActivity.reloadArrayForLocaleChanged();
							switchToNormalMode();
						}
					}
				};
				CloudStorage.initCloud(new Runnable() {
					public void run() {
						loadSetting(r1);
						mCloudStorage.purgeInvalidDate();
						printToast("loaded setting in fresh start mode");
					}
				});
			}
		});
	}

	//=====================PAGES=====================

	private static <T> T page(int index, Class<T> type) {
		if (arrFragment == null || index < 0 || index >= arrFragment.length || !type.isInstance(arrFragment[index])) return null;
		return type.cast(arrFragment[index]);
	}

	/**
	 * The page in the main pager, or null while the pages are not built or the tech has none.
	 */
	public static ActivityFragment getActivityFragment() {
		return page(ActivityFragment.index, ActivityFragment.class);
	}

	public static HistoryFragment getHistoryFragment() {
		return page(HistoryFragment.index, HistoryFragment.class);
	}

	public static SleepFragment getSleepFragment() {
		return page(SleepFragment.index, SleepFragment.class);
	}

	/**
	 * After history was replaced or changed: rebuilds its lists (empties them for no history) and
	 * redraws the activity, history and weight pages that are showing.
	 */
	public static void updateHistoryGraphics() {
		if (history == null) history = new ArrayList<>();
		if (history.size() > 0) {
			preprocessHistData();
			genHistoryDateString();
		} else {
			historyDateStringByWeek = new ArrayList<>();
			historyDateIndexByWeek = new ArrayList<>();
			historyDateStringByMonth = new ArrayList<>();
			historyDateIndexByMonth = new ArrayList<>();
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ActivityFragment af = getActivityFragment();
				if (af != null && af.rootView != null && af.isAdded()) {
					af.setFragmentPageViewer();
					af.rootView.invalidate();
				}
				HistoryFragment hf = getHistoryFragment();
				if (hf != null && hf.mView != null) {
					HistoryGraphFragment.resetCurHistoryIndex();
					HistoryListFragment.addHistoryRow();
					HistoryDateWeekFragment.setContent();
					HistoryDateMonthFragment.setContent();
					HistoryGraphFragment.updateGraph();
				}
				WeightFragment wf = page(WeightFragment.index, WeightFragment.class);
				if (wf != null && wf.mView != null) {
					WeightFragment.resetWeightData(history.size());
				}
			}
		});
	}

	/**
	 * The same for microActivity and the sleep page.
	 */
	public static void updateSleepGraphics() {
		if (microActivity == null) microActivity = new ArrayList<>();
		if (microActivity.size() > 0) {
			preprocessMicroActivityData();
			genSleepListData2();
			genSleepDayString();
			genSleepWeekMonthString();
		} else {
			sleep = new ArrayList<>();
			sleepListData = new ArrayList<>();
			sleepDateStringByDay = new ArrayList<>();
			sleepDateStringByWeek = new ArrayList<>();
			sleepDateIndexByWeek = new ArrayList<>();
			sleepDateStringByMonth = new ArrayList<>();
			sleepDateIndexByMonth = new ArrayList<>();
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				SleepFragment sf = getSleepFragment();
				if (sf != null && sf.rootView != null) {
					SleepGraphFragment.resetCurSleepIndex();
					SleepListFragment.addSleepRow();
					SleepDateDayFragment.setContent();
					SleepDateWeekFragment.setContent();
					SleepDateMonthFragment.setContent();
					SleepGraphFragment.updateGraph();
				}
			}
		});
	}

	/**
	 * Redraws the Extra page from the settings, when it is in the pager.
	 */
	public static void updateExtraGraphics() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ExtraFragment ef = page(ExtraFragment.index, ExtraFragment.class);
				if (ef != null) ef.updateGraphics();
			}
		});
	}

	/**
	 * Leaves the first-start page for the normal pages. Callers set appMode to 2 first.
	 */
	public static void switchToNormalMode() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				((MainActivity) mActivity).removeAllGenericFragment();
				((MainActivity) mActivity).normalStart();
				MainActivity.genAllList();
				setThemeColor();
				BLE.updateToday();
			}
		});
	}

	/**
	 * First start, band connected: a band new to this phone may hold a cloud backup, so the user is
	 * asked whether to reload it; otherwise, or on No, the app goes to normal mode once the profile
	 * is complete. One dialog at a time.
	 */
	public static void setConnectedDialog() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (connectedDialog != null && connectedDialog.isShowing()) return;
				if (!isNewDevice) {
					finishFirstStart();
					return;
				}
				connectedDialog = new AlertDialog.Builder(mActivity)
						.setTitle(R.string.app_name)
						.setMessage(mActivity.getString(R.string.B_DIALOG_WRISTBAND_CONNECTED) + "\n"
								+ mActivity.getString(R.string.B_DO_YOU_WANT_TO_ATTEMPT_RELOAD_))
						.setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								attemptToLoadBackupFromCloud();
							}
						})
						.setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finishFirstStart();
							}
						})
						.setIcon(android.R.drawable.ic_dialog_info).show();
			}
		});
	}

	private static void finishFirstStart() {
		if (appMode == 1 && mSetting.isNoneUnset()) {
			appMode = 2;
			LocalStorage.saveSetting();
			switchToNormalMode();
		}
	}

	//=====================PERIODIC WORK=====================

	private static final long CRON_PERIOD = 5 * 60 * 1000;
	private static String cronDay;
	private static String cronNetUpdated;

	/**
	 * Every five minutes: at a new day, the date box and a full read of the band; in the cloud sync
	 * modes (2 and 5), a check of the cloud's last update, and when it changed since the last check,
	 * the settings and the new records are fetched.
	 */
	public static void setupCron() {
		cronDay = dateFormat.format(Calendar.getInstance().getTime());
		cronNetUpdated = null;
		hdr.removeCallbacks(cronRunnable);
		hdr.postDelayed(cronRunnable, CRON_PERIOD);
	}

	private static final Runnable cronRunnable = new Runnable() {
		public void run() {
			String today = dateFormat.format(Calendar.getInstance().getTime());
			if (!today.equals(cronDay)) {
				cronDay = today;
				if (MainActivity.actionBarView != null) MainActivity.updateDateBox();
				if (mPhoneSetting.tech == 1) BLE.updateAll();
			}
			if (appMode == 2 && (storageMode == 2 || storageMode == 5) && cloudReachable()) {
				if (netLastUpdatedReady) {
					if (cronNetUpdated != null && !cronNetUpdated.equals(netLastUpdated)) {
						loadSetting(null);
						loadHistoryDelta();
						loadMicroActivityDelta();
					}
					cronNetUpdated = netLastUpdated;
				}
				mCloudStorage.checkLastUpdate();
			}
			hdr.postDelayed(this, CRON_PERIOD);
		}
	};

	//=====================SHARE IMAGE=====================

	/**
	 * Writes the screen as it is now to png/attach.png on external storage, the picture the share
	 * intent attaches.
	 */
	public static void genPNG() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "png/");
		if (!dir.exists()) dir.mkdirs();

		View v = mActivity.getWindow().getDecorView().getRootView();
		int w = v.getWidth() > 0 ? v.getWidth() : Math.max(screenWidth, 480);
		int h = v.getHeight() > 0 ? v.getHeight() : Math.max(screenHeight, 800);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		v.draw(canvas);

		FileOutputStream out = new FileOutputStream(new File(dir, "attach.png"));
		try {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		bm.recycle();
	}

	//=====================VALIDITY=====================

	/**
	 * The running package must be this app's own (the package this class belongs to). The outcome
	 * is kept in mPhoneSetting.inValidApp; an invalid copy tells the user and closes.
	 */
	public static void checkValidAPK() {
		String own = Common.class.getName().substring(0, Common.class.getName().lastIndexOf('.'));
		boolean valid = own.equals(mActivity.getPackageName());
		mPhoneSetting.inValidApp = !valid;
		if (!valid) {
			printSysToast("This copy of the app is not valid and will close.");
			mActivity.finish();
		}
	}

	/**
	 * The build time: the time stamp of the code packed in the app's APK, or, when the app runs from
	 * its build's class folder, the time this class was compiled.
	 */
	public static long getBuildDateLong() throws PackageManager.NameNotFoundException {
		ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), 0);
		long time = 0;
		if (ai.sourceDir != null && new File(ai.sourceDir).isFile()) {
			try {
				ZipFile zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry("classes.dex");
				if (ze != null) time = ze.getTime();
				zf.close();
			} catch (IOException e) {
				printToast("getBuildDateLong: " + e.getMessage());
			}
		}
		if (time <= 0) {
			URL url = Common.class.getResource("Common.class");
			if (url != null && "file".equals(url.getProtocol())) time = new File(url.getPath()).lastModified();
		}
		return time;
	}
}
