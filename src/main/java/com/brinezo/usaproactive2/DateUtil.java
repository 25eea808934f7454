package com.brinezo.usaproactive2;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar arithmetic on Date values in the phone's time zone. Days are added as calendar days, so
 * the time of day survives a daylight-saving change. Weekdays run 1 (Sunday) to 7 (Saturday), as
 * Calendar.DAY_OF_WEEK does, and a week starts on day 1.
 */
public class DateUtil {

	/**
	 * Short weekday labels; WeekDay[0] labels weekday 1. init() reloads them for the current
	 * language.
	 */
	public static String[] WeekDay = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

	private static final int[] weekDayIds = {R.string.C_SUN_SHORT, R.string.C_MON_SHORT, R.string.C_TUE_SHORT,
			R.string.C_WED_SHORT, R.string.C_THU_SHORT, R.string.C_FRI_SHORT, R.string.C_SAT_SHORT};

	/**
	 * Called after every locale change, once Common.mActivity is set.
	 */
	public static void init() {
		String[] days = new String[7];
		for (int i = 0; i < 7; i++) {
			days[i] = Common.mActivity.getString(weekDayIds[i]);
		}
		WeekDay = days;
	}

	public static Date addDays(Date d, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, n);
		return c.getTime();
	}

	public static Date addMins(Date d, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.MINUTE, n);
		return c.getTime();
	}

	/**
	 * Day of the month, 1 to 31.
	 */
	public static int getDay(Date d) {
		return get(d, Calendar.DAY_OF_MONTH);
	}

	/**
	 * 1 (Sunday) to 7 (Saturday).
	 */
	public static int getDayOfWeek(Date d) {
		return get(d, Calendar.DAY_OF_WEEK);
	}

	public static int getHourOfDay(Date d) {
		return get(d, Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date d) {
		return get(d, Calendar.MINUTE);
	}

	/**
	 * Number of days in the month of d, 28 to 31.
	 */
	public static int getTotalDays(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * True only for a real calendar date written exactly as yyyy-MM-dd.
	 */
	public static boolean isDateValid(String s) {
		if (s == null || s.length() != 10) return false;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return f.parse(s, pos) != null && pos.getIndex() == s.length();
	}

	private static int get(Date d, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(field);
	}
}
