/*
 * Builds a scrollable table of daily history records for the week or month currently selected in
 * HistoryGraphFragment. onCreateView inflates the layout, keeps the scroll view, table and header
 * containers in static fields, derives a font size from screen width and calls addHistoryRow.
 * Because those fields are static, other code can call addHistoryRow again to rebuild the table,
 * and the call does nothing until a view has been created. addHistoryRow rewrites the header,
 * clears the table, works out the period's first and last day from the graph type and index, then
 * adds one row per record whose date isValid and lies in that period, checked by isWithinPeriod.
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
import java.util.Date;

public class HistoryListFragment extends Fragment {

    /**
     * Static so the static addHistoryRow can reach the views; they always point at the hierarchy
     * from the most recent onCreateView.
     */
    public static ScrollView scrollView;
    public static LinearLayout historyTable;
    static LinearLayout historyHeader;
    View mRootView;
    /**
     * Text size shared by header and rows, set once per view creation as screen width / 25, e.g.
     * 1080 gives 43.2.
     */
    static float fontsize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.history_list, container, false);
        scrollView = (ScrollView) mRootView.findViewById(R.id.historyListScrollView);
        historyTable = (LinearLayout) mRootView.findViewById(R.id.historyListLinearLayout);
        historyHeader = (LinearLayout) mRootView.findViewById(R.id.historyListHeader);

        mRootView.setBackgroundColor(Color.parseColor("#000000"));          // Black

        fontsize = Common.screenWidth / 25f;

        addHistoryRow();

        mRootView.setBackgroundResource(R.drawable.usapro_background2);

        return mRootView;
    }

    /**
     * Rebuilds header and table from Common.history. It reads HistoryGraphFragment.curGraphType
     * and curHistoryIndex, so call it again after either changes.
     */
    public static void addHistoryRow() {

        // No view has been created yet, so there is nothing to draw into.
        if(historyTable == null )
            return;

        Log.d("-------A2F-------", "in addHistoryRow ");

        TableRow v = (TableRow)View.inflate(Common.mActivity.getApplicationContext(), R.layout.history_list_header, null);

        v.setBackgroundColor(Color.parseColor("#A6A6A6"));                      // Gray

        TextView cell1 = ((TextView)v.findViewById(R.id.cell1TextView));
        TextView cell2 = ((TextView)v.findViewById(R.id.cell2TextView));
        TextView cell3 = ((TextView)v.findViewById(R.id.cell3TextView));
        TextView cell4 = ((TextView)v.findViewById(R.id.cell4TextView));
        TextView cell5 = ((TextView)v.findViewById(R.id.cell5TextView));

        cell1.setTextColor(Color.parseColor("#520F3D"));                  // Puple
        cell2.setTextColor(Color.parseColor("#520F3D"));                  // Puple
        cell3.setTextColor(Color.parseColor("#520F3D"));                  // Puple
        cell4.setTextColor(Color.parseColor("#520F3D"));                  // Puple
        cell5.setTextColor(Color.parseColor("#520F3D"));                  // Puple

        cell1.setTypeface(Common.fontr);
        cell2.setTypeface(Common.fontr);
        cell3.setTypeface(Common.fontr);
        cell4.setTypeface(Common.fontr);
        cell5.setTypeface(Common.fontr);

        cell1.setTextSize(fontsize);
        cell2.setTextSize(fontsize);
        cell3.setTextSize(fontsize);
        cell4.setTextSize(fontsize);
        cell5.setTextSize(fontsize);

        // The header is replaced rather than appended so repeated calls never stack header rows.
        historyHeader.removeAllViews();
        historyHeader.addView(v);

        historyTable.removeAllViews();                // make sure no previous contents in the table

        // With any of the three lists empty the header still shows but the table stays empty; this
        // also guards the get(0) fallbacks below.
        if( (Common.history.size() == 0) || (Common.historyDateIndexByMonth.size() == 0) || (Common.historyDateIndexByWeek.size() == 0) )
            return;

        int index;
        String date = "";
        Date datePeriodStartDate = null;
        Date datePeriodEndDate = null;

        switch (HistoryGraphFragment.curGraphType)
        {
            default:

                break;

            // weekly period
            case HistoryGraphFragment.STEP_WEEK:
            case HistoryGraphFragment.CALORIES_WEEK:
            case HistoryGraphFragment.EXTIME_WEEK:
            case HistoryGraphFragment.DIST_WEEK:
            case HistoryGraphFragment.FAT_WEEK:

                // curHistoryIndex selects an entry of the week index list, whose value is a
                // position in Common.history; a negative value has no record behind it.
                index = Common.historyDateIndexByWeek.get(HistoryGraphFragment.curHistoryIndex);
                if(index >= 0) {
                    date = Common.history.get(index).date;
                }
                else
                    date = Common.history.get(0).date;              // show first date if invalid index is found

                Date baseDate = null;

                try {
                    // On an unparsable date the table is left empty after the header.
                    baseDate = Common.dateFormat.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                int day = DateUtil.getDayOfWeek( baseDate );

                // Moves back to the start of the week. Worked: day 4 gives 1 - 4 = -3, so the
                // period starts three days before baseDate; a day value of 0 gives 1, which is
                // pulled back to -6 so the start is never after baseDate.
                int daysToSubtract = 1 - day;
                if( daysToSubtract > 0 )
                    daysToSubtract -= 7;

                datePeriodStartDate = DateUtil.addDays(baseDate, daysToSubtract);
                // End is inclusive, so start plus 6 covers seven days.
                datePeriodEndDate = DateUtil.addDays(datePeriodStartDate, 6);

                break;

            // monthly period
            case HistoryGraphFragment.STEP_MONTH:
            case HistoryGraphFragment.CALORIES_MONTH:
            case HistoryGraphFragment.EXTIME_MONTH:
            case HistoryGraphFragment.DIST_MONTH:
            case HistoryGraphFragment.FAT_MONTH:

                index = Common.historyDateIndexByMonth.get(HistoryGraphFragment.curHistoryIndex);
                if(index >= 0) {
                    date = Common.history.get(index).date;
                }
                else
                    date = Common.history.get(0).date;              // show first date if invalid index is found

                Date monthDate = null;
                try {
                    monthDate = Common.dateFormat.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                int monthDay = DateUtil.getDay( monthDate );

                // Worked: day 17 gives -16, landing on day 1 of the same month.
                daysToSubtract = 1 - monthDay;
                datePeriodStartDate = DateUtil.addDays(monthDate, daysToSubtract);

                int daysInMonth = DateUtil.getTotalDays(datePeriodStartDate);

                // Inclusive end: a 30-day month ends at start plus 29.
                datePeriodEndDate = DateUtil.addDays(datePeriodStartDate, daysInMonth - 1);

                break;

        }

        // Walks the list from its last entry to its first, so rows appear in reverse list order.
        for(int i=Common.history.size()-1; i>=0; i--) {
            History p = Common.history.get(i);
            date = p.date;

            if(!DateUtil.isDateValid(date))
                continue;

            if(!isWithinPeriod(datePeriodStartDate, datePeriodEndDate, date))
                continue;

            TableRow v2 = (TableRow)View.inflate(Common.mActivity.getApplicationContext(), R.layout.history_list_row, null);

            if (p != null)
            {
                TextView dv = (TextView)v2.findViewById(R.id.cell1TextView);
                if (dv != null) {
                    dv.setText( Common.formatDate(p.date) );
                }

                TextView stepv = (TextView)v2.findViewById(R.id.cell2TextView);
                if (stepv != null) {
                    stepv.setText( String.format("%d", p.getSteps()) );
                }

                TextView calv = (TextView)v2.findViewById(R.id.cell3TextView);
                if (calv != null) {
                    calv.setText( String.format("%d", p.getTotalCal()) );
                }

                TextView timev = ((TextView)v2.findViewById(R.id.cell4TextView));
                if (timev != null) {
                    // Splits the value into quotient and remainder by 60, e.g. 135 shows as 02:15.
                    timev.setText(String.format( "%02d:%02d", p.getExTime()/60, p.getExTime() % 60));
                }

                TextView goalv = ((TextView)v2.findViewById(R.id.cell5TextView));
                if (goalv != null) {
                    // A value of 85 shows as "85%".
                    goalv.setText( String.format("%d", p.getGoalInPercent()) + "%");
                }

                dv.setTextColor(Color.parseColor("#520F3D"));                  // Puple
                stepv.setTextColor(Color.parseColor("#520F3D"));               // Puple
                calv.setTextColor(Color.parseColor("#520F3D"));                // Puple
                timev.setTextColor(Color.parseColor("#520F3D"));               // Puple
                goalv.setTextColor(Color.parseColor("#520F3D"));               // Puple

                dv.setTypeface(Common.fontl);
                stepv.setTypeface(Common.fontl);
                calv.setTypeface(Common.fontl);
                timev.setTypeface(Common.fontl);
                goalv.setTypeface(Common.fontl);

                dv.setTextSize(fontsize);
                stepv.setTextSize(fontsize);
                calv.setTextSize(fontsize);
                timev.setTextSize(fontsize);
                goalv.setTextSize(fontsize);

                v2.setBackgroundColor(Color.parseColor("#E5E8CF"));

                historyTable.addView(v2);
            }

        }
    }


    /**
     * Inclusive on both ends: true when the parsed date lies strictly between the bounds or equals
     * either one. A string that fails to parse counts as outside the period.
     */
    static boolean isWithinPeriod(Date periodStartDate, Date periodEndDate, String sdate)
    {
        Date thisDate = null;

        try {
            thisDate = Common.dateFormat.parse(sdate);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return  ( (periodEndDate.after(thisDate)) && (periodStartDate.before(thisDate)) ) ||
                (periodStartDate.equals(thisDate)) || (periodEndDate.equals(thisDate));

    }


}
