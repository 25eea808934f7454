/*
 * Tests Common's static list builders and sync diffs on data built by hand, with no pages shown.
 * setUp gives Common a plain Activity as its context, installs a RecordingCloud that only notes
 * the dates asked of it, and resets the static lists and modes. The history test runs
 * preprocessHistData, then genHistoryDateString; the sleep test runs preprocessMicroActivityData,
 * then the sleep list, day and week/month builders in that order. The last test checks which date
 * each save or load passes on to the cloud.
 */
package com.brinezo.usaproactive2;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The lists the history and sleep pages are drawn from, and the sync diffs and delta loads, on the
 * app's own data classes.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonListsTest {

	/**
	 * The slot values the sleep arrays are filled with; the tests use only these four and the one
	 * raw value in the sleep test.
	 */
	private static final short DEEP = (short) 0x8005, LIGHT = (short) 0x8015, AWAKE = (short) 0x8030, NO_DATA = (short) 0x80FF;

	/** Records what the app asks of the cloud instead of sending it. */
	static class RecordingCloud extends CloudStorage {
		String historyFrom, microActivityFrom, historyDelta;

		@Override
		public void saveHistoryFrom(String date) { historyFrom = date; }

		@Override
		public void saveMicroActivityFrom(String date) { microActivityFrom = date; }

		@Override
		public void loadHistoryDelta(String date) { historyDelta = date; }
	}

	private RecordingCloud cloud;

	@Before
	public void setUp() {
		Common.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		new Common();
		cloud = new RecordingCloud();
		Common.mCloudStorage = cloud;
		// Common's fields are static, so each one is reset here to keep one test's data from
		// reaching the next.
		Common.mSetting = null;
		Common.arrFragment = null;
		Common.storageMode = 0;
		Common.oldLastSyncTime = "";
		Common.history = new ArrayList<>();
		Common.microActivity = new ArrayList<>();
	}

	private static History day(String date, int steps) {
		byte[] h = new byte[16];
		// Only the low byte is set, so the step counts used here must stay below 256.
		h[0] = (byte) steps;
		return new History(date, h);
	}

	private static MicroActivity night(String date, int from, int to, short value, short[] data) {
		short[] d = data == null ? new short[144] : data;
		// from equal to to fills nothing, which gives an empty night for a date.
		Arrays.fill(d, from, to, value);
		return new MicroActivity(date, d);
	}

	private static List<String> historyDates() {
		List<String> dates = new ArrayList<>();
		for (History h : Common.history) dates.add(h.date);
		return dates;
	}

	@Test
	public void historyWeeksAndMonthsStartAtTheFirstRecordOfEachPeriodHoldingOne() {
		// The inputs include an impossible date (02-30), a future one (2999) and two entries for
		// 03-05, with 8 and 2 steps.
		Common.history.addAll(Arrays.asList(day("2015-04-01", 5), day("2015-03-09", 3), day("2015-03-04", 1),
				day("2015-02-30", 9), day("2999-01-01", 9), day("2015-03-31", 7), day("2015-03-05", 8), day("2015-03-05", 2)));

		Common.preprocessHistData();
		Common.genHistoryDateString();
		Common.genHistoryDateString();	// rebuilt, not appended

		// sorted, one per date (the later duplicate kept), invalid and future dates gone
		assertEquals(Arrays.asList("2015-03-04", "2015-03-05", "2015-03-09", "2015-03-31", "2015-04-01"), historyDates());
		// Index 1 is 03-05, and 2 steps shows that the later of the two entries was kept.
		assertEquals(2, Common.history.get(1).getSteps());

		// weeks run Sunday to Saturday; 03-31 and 04-01 share a week across the month end
		assertEquals(Arrays.asList(0, 2, 3), Common.historyDateIndexByWeek);
		assertEquals(Arrays.asList("2015/03/01-03/07", "2015/03/08-03/14", "2015/03/29-04/04"), Common.historyDateStringByWeek);
		assertEquals(Arrays.asList(0, 4), Common.historyDateIndexByMonth);
		assertEquals(Arrays.asList("2015/03", "2015/04"), Common.historyDateStringByMonth);

		Common.history = new ArrayList<>();
		Common.updateHistoryGraphics();
		assertTrue(Common.historyDateIndexByWeek.isEmpty() && Common.historyDateStringByWeek.isEmpty());
		assertTrue(Common.historyDateIndexByMonth.isEmpty() && Common.historyDateStringByMonth.isEmpty());
	}

	@Test
	public void sleepNightRunsFromNoonBeforeToNoonAndTheListsFollowMicroActivity() {
		// The night of 03-02 runs from noon on 03-01: deep 22:00-23:00 and light 23:00-24:00 from
		// mar1, then light 00:00-01:00, awake 01:00-01:10 and deep 01:10-07:10, giving 7 hours
		// deep and 2 light.
		short[] mar2 = new short[144];
		night("2015-03-02", 0, 6, LIGHT, mar2);		// 00:00-01:00
		night("2015-03-02", 6, 7, AWAKE, mar2);		// 01:00-01:10
		night("2015-03-02", 7, 43, DEEP, mar2);		// 01:10-07:10
		mar2[43] = NO_DATA;
		mar2[50] = (short) 0x0005;					// no data bit: not sleep
		mar2[80] = DEEP;							// 13:20, belongs to the next night
		short[] mar1 = new short[144];
		night("2015-03-01", 132, 138, DEEP, mar1);	// 22:00-23:00
		night("2015-03-01", 138, 144, LIGHT, mar1);	// 23:00-24:00

		// A "bad" date and a second 03-02 day filled with deep sleep are added; 7 hours of deep
		// sleep can only come from mar2, so the later 03-02 is the one kept.
		Common.microActivity.addAll(Arrays.asList(night("2015-03-09", 0, 0, DEEP, null), night("2015-03-02", 0, 144, DEEP, null),
				new MicroActivity("2015-03-01", mar1), night("bad", 0, 0, DEEP, null), new MicroActivity("2015-03-02", mar2)));

		Common.preprocessMicroActivityData();
		Common.genSleepListData2();
		Common.genSleepDayString();
		Common.genSleepWeekMonthString();

		assertEquals(3, Common.microActivity.size());
		assertEquals(Arrays.asList("2015/03/01", "2015/03/02", "2015/03/09"), Common.sleepDateStringByDay);
		assertEquals(3, Common.sleepListData.size());

		SleepListData first = Common.sleepListData.get(0);
		assertEquals("2015-03-01", first.date);
		// The 03-01 night covers noon on 02-28 to noon on 03-01; all of mar1's sleep falls after
		// that noon, so this night is empty.
		assertEquals("", first.sleepTime);
		assertEquals(0f, first.deepSleep + first.lightSleep, 0.001f);

		SleepListData n = Common.sleepListData.get(1);
		assertEquals("2015-03-02", n.date);
		assertEquals("22:00", n.sleepTime);
		assertEquals("07:10", n.wakeTime);
		assertEquals(7f, n.deepSleep, 0.001f);
		assertEquals(2f, n.lightSleep, 0.001f);

		assertEquals(Arrays.asList(0, 2), Common.sleepDateIndexByWeek);
		assertEquals(Arrays.asList("2015/03/01-03/07", "2015/03/08-03/14"), Common.sleepDateStringByWeek);
		assertEquals(Arrays.asList(0), Common.sleepDateIndexByMonth);
		assertEquals(Arrays.asList("2015/03"), Common.sleepDateStringByMonth);

		Common.microActivity = new ArrayList<>();
		Common.updateSleepGraphics();
		assertTrue(Common.sleepListData.isEmpty() && Common.sleepDateStringByDay.isEmpty());
		assertTrue(Common.sleepDateIndexByWeek.isEmpty() && Common.sleepDateStringByMonth.isEmpty());
	}

	@Test
	public void syncDiffsUploadFromThePreviousSyncDayAndDeltasLoadFromTheLastStoredDay() {
		Common.history.addAll(Arrays.asList(day("2015-03-04", 1), day("2015-04-01", 2), day("2015-03-09", 3)));
		Common.microActivity.add(night("2015-03-04", 0, 6, DEEP, null));

		// local storage only: saved, nothing sent
		Common.saveHistoryDiff();
		// With storageMode 0 the save stays local, so the cloud is never called.
		assertNull(cloud.historyFrom);

		// cloud: from the day of the previous sync, taken from UTC to local time
		Common.storageMode = 5;
		// 23:30 UTC on 03-04 is 08:30 on 03-05 in Tokyo (UTC+9), so uploads start from 03-05.
		Common.oldLastSyncTime = "2015-03-04 23:30:00";
		Common.dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			Common.saveHistoryDiff();
			Common.saveMicroActivityDiff();
		} finally {
			// dateFormat is static and shared, so its time zone is put back even if a save throws.
			Common.dateFormat.setTimeZone(TimeZone.getDefault());
		}
		assertEquals("2015-03-05", cloud.historyFrom);
		assertEquals("2015-03-05", cloud.microActivityFrom);

		// never synced before: everything
		Common.oldLastSyncTime = "";
		Common.saveHistoryDiff();
		// With no previous sync the date is empty, which asks for everything.
		assertEquals("", cloud.historyFrom);

		// the start-up load takes the stored history and asks the cloud from its last day on
		Common.history = new ArrayList<>();
		// The stored days come from the saves above; the delta is asked from 04-01, the latest
		// date, even though that day was added second.
		Common.loadHistoryDelta();
		assertEquals(3, Common.history.size());
		assertEquals("2015-04-01", cloud.historyDelta);
	}
}
