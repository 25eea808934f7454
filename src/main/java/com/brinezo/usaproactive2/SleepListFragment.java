/*
 * Builds a scrollable list of sleep records for the period currently selected in the sleep graph.
 * onCreateView inflates the layout, keeps the scroll view, row container and header container in
 * static fields, sets the text size from the screen width, and then calls addSleepRow. addSleepRow
 * is static, so other code can rebuild the list; it reads the graph type and index from
 * SleepGraphFragment and the shared lists in Common. It swaps in a day or week/month header, works
 * out the period bounds, and adds one row per ten-minute slot in day mode, or one row per daily
 * record inside the period in week and month modes, newest first. The views are static, so the
 * most recently created fragment's views are the ones updated.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SleepListFragment extends Fragment {

    View rootView;

    /**
     * addSleepRow returns early while this is null, which is the case until onCreateView has run
     * at least once.
     */
    public static LinearLayout sleepTable;
    public static ScrollView scrollView;
    static LinearLayout sleepHeader;
    /**
     * Set in onCreateView and used by both header builders and by every row, so those methods
     * depend on onCreateView having run first; for example, a screen width of 1000 gives 40
     * (scaled pixels, since setTextSize(float) uses sp).
     */
    static float fontsize ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sleep_list, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.sleepListScrollView) ;
        sleepTable = (LinearLayout) rootView.findViewById(R.id.sleepListLinearLayout);
        sleepHeader = (LinearLayout)rootView.findViewById(R.id.sleepListHeader);
        sleepHeader.setBackgroundColor(Color.parseColor("#A6A6A6"));
        scrollView.setBackgroundColor(Color.parseColor("#E5E8CF"));

        // This must be computed before addSleepRow below, because that call styles the header and
        // rows with it.
        fontsize = Common.screenWidth / 25.0F ;
        addSleepRow() ;
        rootView.setBackgroundResource(R.drawable.usapro_background2);
        return rootView ;
    }

    /**
     * Builds the two-column header (slot time and sleep state) used in day mode. removeAllViews
     * runs first, so repeated rebuilds replace the header instead of stacking a second one.
     */
    static void addDayHeader() {
        TableRow            tr ;
        TextView            tv ;
        TextView            tv2 ;


        tr = (TableRow) View.inflate(Common.mActivity.getApplicationContext(), R.layout.sleep_list_day_header, null);
        tv = (TextView) tr.findViewById(R.id.cell1TextView);
        tv2 = (TextView) tr.findViewById(R.id.cell2TextView);

        tv.setTextColor(Color.parseColor("#520F3D"));
        tv2.setTextColor(Color.parseColor("#520F3D"));
        tv.setTypeface(Common.fontr);
        tv2.setTypeface(Common.fontr);

        tv.setTextSize(fontsize);
        tv2.setTextSize(fontsize);
        sleepHeader.removeAllViews();
        sleepHeader.addView(tr);
    }

    /**
     * Builds the five-column header used in week and month modes, matching the five cells each
     * sleep_list_row gets in addSleepRow. Like the day header, it clears the container before
     * adding the new row.
     */
    static void addWeekMonthHeader() {
        TableRow            tr ;
        TextView            tv ;
        TextView            tv2 ;
        TextView            tv3 ;
        TextView            tv4 ;
        TextView            tv5 ;


        tr = (TableRow) View.inflate(Common.mActivity.getApplicationContext(), R.layout.sleep_list_header, null);
        tv = (TextView) tr.findViewById(R.id.cell1TextView);
        tv2 = (TextView) tr.findViewById(R.id.cell2TextView);
        tv3 = (TextView) tr.findViewById(R.id.cell3TextView);
        tv4 = (TextView) tr.findViewById(R.id.cell4TextView);
        tv5 = (TextView) tr.findViewById(R.id.cell5TextView);
        tv.setTextColor(Color.parseColor("#520F3D"));
        tv2.setTextColor(Color.parseColor("#520F3D"));
        tv3.setTextColor(Color.parseColor("#520F3D"));
        tv4.setTextColor(Color.parseColor("#520F3D"));
        tv5.setTextColor(Color.parseColor("#520F3D"));
        tv.setTypeface(Common.fontr);
        tv2.setTypeface(Common.fontr);
        tv3.setTypeface(Common.fontr);
        tv4.setTypeface(Common.fontr);
        tv5.setTypeface(Common.fontr);

        tv.setTextSize(fontsize);
        tv2.setTextSize(fontsize);
        tv3.setTextSize(fontsize);
        tv4.setTextSize(fontsize);
        tv5.setTextSize(fontsize);
        sleepHeader.removeAllViews();
        sleepHeader.addView(tr);
    }


    /**
     * Rebuilds the whole list from Common.microActivity (day mode) or from Common.sleepListData
     * (week and month modes), using SleepGraphFragment.curGraphType and curSleepIndex to choose
     * what to show.
     */
    static void addSleepRow() {
        TableRow            tr ;
        TextView            tv ;
        TextView            tv2 ;
        TextView            tv3 ;
        TextView            tv4 ;
        TextView            tv5 ;
        SleepListData       data ;
        MicroActivity       microData ;
        Date                periodStart = null ;
        Date                periodEnd = null ;
        String              paramStartDate ;
        String              paramEndDate ;
        int                 day;

        // Returns before the view exists, so calls made before onCreateView do nothing.
        if(sleepTable == null )
            return ;

        // Old rows are cleared before anything else, so an early return below still leaves an
        // empty list under the new header.
        sleepTable.removeAllViews();
        if(SleepGraphFragment.curGraphType != SleepGraphFragment.DAY)
            addWeekMonthHeader();
        else
            addDayHeader();

        // A null list is replaced with an empty one, so the size check below cannot throw.
        if(Common.microActivity == null)
            Common.microActivity = new ArrayList<MicroActivity> ();

        // With no micro data, only the header is shown. This early return also applies in week and
        // month modes, even though those modes list sleepListData.
        if(Common.microActivity.size() == 0)
            return ;

        switch(SleepGraphFragment.curGraphType) {
        case SleepGraphFragment.DAY:
            // The day's bounds are the record's date string plus the first and last second of that
            // day. A parse failure is only logged and leaves the bound null.
            paramStartDate = Common.microActivity.get(SleepGraphFragment.curSleepIndex).date + " 00:00:00" ;
            paramEndDate =  Common.microActivity.get(SleepGraphFragment.curSleepIndex).date + " 23:59:59" ;
            try {
                periodStart = Common.dateTimeFormat.parse(paramStartDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                periodEnd = Common.dateTimeFormat.parse(paramEndDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            break ;

        case SleepGraphFragment.WEEK:
            // sleepDateIndexByWeek maps the selected graph index to a position in sleepListData. A
            // negative entry falls back to the first record's date.
            day = Common.sleepDateIndexByWeek.get(SleepGraphFragment.curSleepIndex) ;
            String weekEntryDate;
            if(day >= 0) {
                weekEntryDate = Common.sleepListData.get(day).date;

            } else {
                weekEntryDate = Common.sleepListData.get(0).date;

            }
            Log.d("SSSSA2FSSSS", "!!" + weekEntryDate + "!!");
            try {
                periodStart = Common.dateFormat.parse(weekEntryDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Move back to the first day of the week
            day = DateUtil.getDayOfWeek(periodStart) ;
            // The offset is kept at zero or below, so the start never moves forward: a day-of-week
            // value of 4 gives -3, and a value of 0 would give 1, which becomes -6.
            day = 1 - day ;
            if(day > 0) {
                day -= 7 ;
            }
            periodStart = DateUtil.addDays(periodStart, day);
            // The end is six days after the start, so together with the inclusive check in
            // isWithinPeriod the range covers exactly seven dates.
            periodEnd = DateUtil.addDays(periodStart, 6);
            break ;

        case SleepGraphFragment.MONTH:
            // This works the same way as the week case, but uses the month index table; a negative
            // entry again falls back to the first record.
            day = Common.sleepDateIndexByMonth.get(SleepGraphFragment.curSleepIndex) ;
            String monthEntryDate;
            if(day >= 0) {
                monthEntryDate = Common.sleepListData.get(day).date;
            } else {
                monthEntryDate = Common.sleepListData.get(0).date;
            }
            Log.d("SSSSA2FSSSS", "!!" + monthEntryDate + "!!");
            try {
                periodStart = Common.dateFormat.parse(monthEntryDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Move back to the first day of the month
            day = DateUtil.getDay(periodStart) ;
            // For example, the 15th gives -14, which moves the start back to the 1st of that
            // month.
            day = 1 - day ;
            periodStart = DateUtil.addDays(periodStart, day);
            // Adding getTotalDays(periodStart) - 1 makes the inclusive range span that many dates;
            // for a value of 30, the range runs from the 1st to the 30th.
            periodEnd = DateUtil.addDays(periodStart, DateUtil.getTotalDays(periodStart) - 1);
            break ;
        }

        if(SleepGraphFragment.curGraphType == SleepGraphFragment.DAY) {
            // Day mode lists the micro record at the same index the graph is showing.
            microData = Common.microActivity.get(SleepGraphFragment.curSleepIndex) ;
            if(microData != null) {
                // 144 ten-minute slots per day
                for (int i = 143; i >= 0; i--) {
                        tr = (TableRow) View.inflate(Common.mActivity.getApplicationContext(), R.layout.sleep_list_day_row, null);
                        // Cell 1 - date
                        tv = (TextView) tr.findViewById(R.id.cell1TextView);
                        // The label appends the slot's start time, with the hour as i/6 and the
                        // minute as (i%6)*10, so slot 143 reads 23:50 and slot 13 reads 02:10;
                        // counting down puts the latest slot at the top.
                        if (tv != null)
                            tv.setText(microData.date +
                                String.format(" %02d:%02d", i/6, ((i%6)*10)));
                        // Cell 2 - sleep state
                        tv2 = (TextView) tr.findViewById(R.id.cell2TextView);
                        if (tv2 != null) {
                            // A slot is skipped when the 0x8000 flag is clear or its lower 15 bits
                            // are 255 or more. The row already inflated for it is simply never
                            // added.
                            if((microData.mData[i]&0x8000) == 0 || (microData.mData[i]&0x7fff) >= 255)
                                continue;
                            // The low byte picks the state: below 16 is deep sleep, 16 to 31 is
                            // light sleep, and 32 or more is awake; for example, 0x800A has a low
                            // byte of 10, so it is deep sleep.
                            if ((microData.mData[i]&0xff) < (128/8)) {
                                tv2.setText(R.string.DEEP_SLEEP);
                                tv2.setTextColor(Color.parseColor("#520F3D"));
                            } else if ((microData.mData[i]&0xff) < (128/4)){
                                tv2.setText(R.string.LIGHT_SLEEP);
                                tv2.setTextColor(Color.parseColor("#520F3D"));
                            } else {
                                tv2.setText(R.string.AWAKE);
                                tv2.setTextColor(Color.parseColor("#520F3D"));
                            }
                        }
                        tv2.setTextColor(Color.parseColor("#520F3D"));
                        tv.setTypeface(Common.fontl);
                        tv2.setTypeface(Common.fontl);
                        tv.setTextSize(fontsize);
                        tv2.setTextSize(fontsize);
                        sleepTable.addView(tr);
                }
            }
        } else { // week/month
            // Week and month rows walk sleepListData from its last entry to its first, so the rows
            // appear in reverse list order.
            for (int i = Common.sleepListData.size() - 1; i >= 0; i--) {
                data = Common.sleepListData.get(i);
                if (data != null) {
                    // Only records whose date falls inside the computed bounds, both ends
                    // included, get a row.
                    if(isWithinPeriod(periodStart, periodEnd, data.date) == true) {
                        tr = (TableRow) View.inflate(Common.mActivity.getApplicationContext(), R.layout.sleep_list_row, null);

                        // Cell 1 - date
                        tv = (TextView) tr.findViewById(R.id.cell1TextView);
                        if (tv != null)
                            tv.setText(Common.formatDate(data.date));
                        // Cell 2 - Sleep time
                        tv2 = (TextView) tr.findViewById(R.id.cell2TextView);
                        if (tv2 != null)
                            tv2.setText("".equals(data.sleepTime) ? "-" : data.sleepTime);
                        // Cell 3 - Wake time
                        tv3 = (TextView) tr.findViewById(R.id.cell3TextView);
                        if (tv3 != null)
                            tv3.setText("".equals(data.wakeTime) ? "-" : data.wakeTime);
                        // Cell 4 - Light Sleep
                        tv4 = (TextView) tr.findViewById(R.id.cell4TextView);
                        if (tv4 != null) {
                            // The value is shown with two decimals in the default locale, so 3.456
                            // appears as "3.46", or as "3,46" where a comma is the decimal
                            // separator.
                            tv4.setText(String.format("%.2f", data.lightSleep));
                            tv4.setTextColor(Color.parseColor("#520F3D"));
                        }
                        // Cell 5 - Deep Sleep
                        tv5 = (TextView) tr.findViewById(R.id.cell5TextView);
                        if (tv5 != null) {
                            tv5.setText(String.format("%.2f", data.deepSleep));
                            tv5.setTextColor(Color.parseColor("#520F3D"));
                        }
                        tv.setTextColor(Color.parseColor("#520F3D"));
                        tv2.setTextColor(Color.parseColor("#520F3D"));
                        tv3.setTextColor(Color.parseColor("#520F3D"));
                        tv.setTypeface(Common.fontl);
                        tv2.setTypeface(Common.fontl);
                        tv3.setTypeface(Common.fontl);
                        tv4.setTypeface(Common.fontl);
                        tv5.setTypeface(Common.fontl);
                        tv.setTextSize(fontsize);
                        tv2.setTextSize(fontsize);
                        tv3.setTextSize(fontsize);
                        tv4.setTextSize(fontsize);
                        tv5.setTextSize(fontsize);
                        sleepTable.addView(tr);
                    }
                }
            }
        }
    }

    /**
     * Parses a date-only string with Common.dateFormat and returns true when the date lies
     * strictly between the bounds or equals either one. For example, with a Monday to Sunday week,
     * a record on that Sunday matches through the equals check.
     */
    static boolean isWithinPeriod(Date periodStart, Date periodEnd, String inDate) {
        Date                date = null;

        try {
            date = Common.dateFormat.parse(inDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if ((periodEnd.after(date) && periodStart.before(date)) ||
                periodEnd.equals(date) || periodStart.equals(date))
            return true;
        else
            return false;
    }

    /**
     * Applies the same inclusive test, but parses with Common.dateTimeFormat, so inDate must carry
     * a time as well, as in the 00:00:00 to 23:59:59 day bounds.
     */
    static boolean isWithinDay(Date periodStart, Date periodEnd, String inDate) {
        Date                date = null;

        try {
            date = Common.dateTimeFormat.parse(inDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if ((periodEnd.after(date) && periodStart.before(date)) ||
                periodEnd.equals(date) || periodStart.equals(date))
            return true;
        else
            return false;
    }
}
