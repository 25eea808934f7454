/*
 * Draws activity history as a bar chart under three tabs, rendering every chart into one shared
 * 1200×1000 bitmap that becomes the background of the tab's view. The static curGraphType picks
 * the metric and whether a week or a month is shown, and curHistoryIndex picks which period, as an
 * index into Common's week or month index lists. Tab clicks and tab changes update curGraphType,
 * then drawBars, directly or through updateGraph, reads Common.history via getHistoryData and
 * paints bars, goal lines and axis labels. resetCurHistoryIndex moves the index to the latest
 * period of whichever list the current type uses.
 */
package com.brinezo.usaproactive2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Host fragment whose statics are shared by all three tab content fragments, so the selected graph
 * type, the period index and the drawing bitmap live at class level rather than per instance.
 */
public class HistoryGraphFragment extends Fragment {
    /**
     * Graph type codes: STEP, CALORIES, EXTIME, DIST and FAT each have a week code and a month
     * code, and every switch below groups them by that range, so a new type needs a case in each
     * of those switches.
     */
    public static final int STEP_WEEK = 1;
    public static final int CALORIES_WEEK = 2;
    public static final int EXTIME_WEEK = 3;
    public static final int STEP_MONTH = 4;
    public static final int CALORIES_MONTH = 5;
    public static final int EXTIME_MONTH = 6;
    public static final int DIST_WEEK = 11;
    public static final int DIST_MONTH = 44;

    public static final int FAT_WEEK = 22;
    public static final int FAT_MONTH = 55;

    /**
     * Position in Common.historyDateIndexByWeek or historyDateIndexByMonth, depending on whether
     * curGraphType is a week or a month type; the entry found there is where the period starts in
     * Common.history.
     */
    public static int curHistoryIndex = 0;
    /**
     * Holds one of the type codes above; the first tab toggles it between step and distance, and
     * the second between calories and fat.
     */
    public static int curGraphType;

    /**
     * All three bar colours share one value; setTabColor writes the same literal directly.
     */
    public static final String HISTORY_STEP_COLOR = "#BA71AB";
    public static final String HISTORY_CAL_COLOR = "#BA71AB";
    public static final String HISTORY_EXTIME_COLOR = "#BA71AB";

    public static View rootView;
    public static FragmentTabHost mTabHost;

    FragmentActivity myContext;

    /**
     * Fixed drawing size in bitmap pixels; every coordinate in drawBars is in this space, and the
     * bitmap is scaled when shown as a view background.
     */
    private static final int GRAPH_WIDTH = 1200;
    private static final int GRAPH_HEIGHT = 1000;
    /**
     * A single bitmap and canvas serve every graph, so each drawBars call clears them first, and
     * all views given this bitmap show whatever was drawn last.
     */
    static Bitmap bm = Bitmap.createBitmap(GRAPH_WIDTH, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888);
    static Canvas canvas = new Canvas(bm);
    static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint dashPaint = new Paint();
    static Paint solidPaint = new Paint();
    static DisplayMetrics dm;
    static float density;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Screen metrics and density are stored in statics for use elsewhere; nothing here reads
        // them afterwards.
        dm = new DisplayMetrics();
        Common.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = getResources().getDisplayMetrics().density;

        rootView = inflater.inflate(R.layout.history_graph, container,
                false);

        //setup tab
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        Log.d("-----Act2Fit------", "history graph fragment");
        Log.d("-----Act2Fit------", "history graph fragment: mTabHost null?");
        if (mTabHost != null) {
            Log.d("-----Act2Fit------", "history graph fragment: mTabHost not null");
            // myContext is assigned in onAttach, which runs before onCreateView, so it is set when
            // setup and the inflaters use it.
            mTabHost.setup(myContext, getChildFragmentManager(), R.id.realtabcontenthistgraph);
            View stepTabView = LayoutInflater.from(myContext).inflate(R.layout.tab_history_step_icon, null, false);
            View calTabView = LayoutInflater.from(myContext).inflate(R.layout.tab_history_cal_icon, null, false);
            View exTabView = LayoutInflater.from(myContext).inflate(R.layout.tab_history_extime_icon, null, false);

            // Tab order matters: index 0 is steps or distance, 1 is calories or fat, 2 is exercise
            // time, and the listeners and onTabChanged below rely on these positions.
            mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.STEP)).setIndicator(stepTabView),
                    HistoryGraphStepFragment.class, null);
            mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.CALORIES)).setIndicator(calTabView),
                    HistoryGraphCalFragment.class, null);
            mTabHost.addTab(mTabHost.newTabSpec(myContext.getString(R.string.EXTIME)).setIndicator(exTabView),
                    HistoryGraphExtimeFragment.class, null);

            // Each indicator layout must contain a TextView tagged "title", otherwise the cast
            // result is null and setTypeface throws.
            TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
            for (int i = 0; i < widget.getChildCount(); i++) {
                View v = widget.getChildTabViewAt(i);
                TextView tv = (TextView) v.findViewWithTag("title");
                tv.setTypeface(Common.fontr);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        // Every new view starts on the weekly step graph at the most recent week, or at index 0
        // when no weeks exist.
        curGraphType = STEP_WEEK;
        if (Common.historyDateStringByWeek.size() > 0) {
            curHistoryIndex = Common.historyDateStringByWeek.size() - 1;//view recent week data
        } else {
            curHistoryIndex = 0;
        }

        // This listener takes the place of the widget's own click handling for the first tab, so
        // it selects the tab itself and redraws. Clicking it while already on steps or distance
        // toggles between them; coming from another tab keeps the week or month range, e.g.
        // CALORIES_MONTH becomes STEP_MONTH.
        mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.printToast("mTabHost onclick0" + curGraphType);
                // toggle between steps and distance, keeping the week/month range
                if (curGraphType == DIST_WEEK || curGraphType == FAT_WEEK) curGraphType = STEP_WEEK;
                else if (curGraphType == DIST_MONTH || curGraphType == FAT_MONTH) curGraphType = STEP_MONTH;
                else {
                    switch (curGraphType) {
                        case STEP_WEEK:
                            curGraphType = DIST_WEEK;
                            break;
                        case STEP_MONTH:
                            curGraphType = DIST_MONTH;
                            break;
                        case CALORIES_WEEK:
                        case EXTIME_WEEK:
                            curGraphType = STEP_WEEK;
                            break;
                        case CALORIES_MONTH:
                        case EXTIME_MONTH:
                            curGraphType = STEP_MONTH;
                            break;
                    }//end of switch


                }
                Common.printToast("mTabHost onclick2" + curGraphType);
                // The tab title follows the new type; after the toggle above only step or distance
                // types can reach here.
                if (curGraphType == STEP_WEEK || curGraphType == STEP_MONTH) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewWithTag("title");
                    tv.setText(R.string.H_ICON_STEP);
                } else if (curGraphType == DIST_WEEK || curGraphType == DIST_MONTH) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewWithTag("title");
                    tv.setText(R.string.H_ICON_DISTANCE);
                }
                // setCurrentTab fires onTabChanged only if the tab actually changes; that handler
                // leaves DIST types alone, so a distance choice survives the switch.
                mTabHost.setCurrentTab(0);
                setTabColor(mTabHost);
                // Draws straight into the step fragment's view; if that view is still null,
                // drawBars returns without drawing.
                drawBars(HistoryGraphStepFragment.mView, curGraphType);

            }
        });

        // Same scheme for the second tab: a repeat click toggles calories and fat (CALORIES_WEEK
        // to FAT_WEEK and back), while arriving from steps, distance or exercise time lands on
        // calories with the same range.
        mTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.printToast("mTabHost onclick00" + curGraphType);
                // toggle between calories and fat, keeping the week/month range
                if (curGraphType == DIST_WEEK || curGraphType == FAT_WEEK)
                    curGraphType = CALORIES_WEEK;
                else if (curGraphType == DIST_MONTH || curGraphType == FAT_MONTH)
                    curGraphType = CALORIES_MONTH;
                else {
                    switch (curGraphType) {
                        case CALORIES_WEEK://w -> fat_w
                            curGraphType = FAT_WEEK;
                            break;
                        case STEP_MONTH:
                        case EXTIME_MONTH:
                            curGraphType = CALORIES_MONTH;
                            break;
                        case STEP_WEEK:
                        case EXTIME_WEEK:
                            curGraphType = CALORIES_WEEK;
                            break;
                        case CALORIES_MONTH:
                            curGraphType = FAT_MONTH;
                            break;
                    }
                }
                Common.printToast("mTabHost onclick22" + curGraphType);
                if (curGraphType == CALORIES_MONTH || curGraphType == CALORIES_WEEK) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewWithTag("title");
                    tv.setText(R.string.H_ICON_CALORIES);
                } else if (curGraphType == FAT_WEEK || curGraphType == FAT_MONTH) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewWithTag("title");
                    tv.setText(R.string.H_ICON_FAT);
                }
                mTabHost.setCurrentTab(1);
                setTabColor(mTabHost);
                drawBars(HistoryGraphCalFragment.mView, curGraphType);
            }
        });

        // Runs on any tab change, including the ones caused by the click listeners, and only
        // remaps curGraphType to the new tab's metric with the same range; it recolours the tabs
        // but does not redraw.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                setTabColor(mTabHost);
                // Tab 0 folds every month type but DIST_MONTH to STEP_MONTH and every week type
                // but DIST_WEEK to STEP_WEEK; tab 1 leaves FAT types as they are for the same
                // reason.
                switch (mTabHost.getCurrentTab()) {
                    case 0:
                        switch (curGraphType) {
                            case STEP_MONTH:
                            case CALORIES_MONTH:
                            case EXTIME_MONTH:
                            case FAT_MONTH:
                                curGraphType = STEP_MONTH;
                                break;
                            case STEP_WEEK:
                            case CALORIES_WEEK:
                            case EXTIME_WEEK:
                            case FAT_WEEK:
                                curGraphType = STEP_WEEK;
                                break;
                        }
                        break;
                    case 1:

                        switch (curGraphType) {
                            case STEP_WEEK:
                            case DIST_WEEK:
                            case EXTIME_WEEK:
                                curGraphType = CALORIES_WEEK;
                                break;
                            case STEP_MONTH:
                            case DIST_MONTH:
                            case EXTIME_MONTH:
                                curGraphType = CALORIES_MONTH;
                                break;
                        }
                        break;
                    case 2:
                        switch (curGraphType) {
                            case STEP_WEEK:
                            case DIST_WEEK:
                            case CALORIES_WEEK:
                            case FAT_WEEK:
                                curGraphType = EXTIME_WEEK;
                                break;
                            case STEP_MONTH:
                            case DIST_MONTH:
                            case CALORIES_MONTH:
                            case FAT_MONTH:
                                curGraphType = EXTIME_MONTH;
                                break;
                        }
                        break;
                }
            }
        });

        // Initial colouring marks whichever tab is current after setup, normally the first added.
        setTabColor(mTabHost);
        setTabIcon(mTabHost);
        rootView.setBackgroundResource(R.drawable.usapro_background2);

        return rootView;
    }

    /**
     * Paints every tab as unselected (white background, #BA71AB title and icon tint) and then
     * inverts the colours on the current tab. Each tab view must be a ViewGroup holding a TextView
     * tagged "title" and an ImageView tagged "icon".
     */
    public static void setTabColor(TabHost tabhost) {
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color
                    .parseColor("#FFFFFF")); // unselected
            ((TextView) ((ViewGroup) tabhost.getTabWidget().getChildAt(i))
                    .findViewWithTag("title")).setTextColor(Color
                    .parseColor("#BA71AB"));
            ((ImageView) ((ViewGroup) tabhost.getTabWidget().getChildAt(i))
                    .findViewWithTag("icon")).setColorFilter(Color
                    .parseColor("#BA71AB"));
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab())
                .setBackgroundColor(Color.parseColor("#BA71AB")); // selected
        ((TextView) ((ViewGroup) tabhost.getTabWidget().getChildAt(
                tabhost.getCurrentTab())).findViewWithTag("title"))
                .setTextColor(Color.parseColor("#FFFFFF"));
        ((ImageView) ((ViewGroup) tabhost.getTabWidget().getChildAt(
                tabhost.getCurrentTab())).findViewWithTag("icon"))
                .setColorFilter(Color.parseColor("#FFFFFF"));
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host activity to be a FragmentActivity; any other activity throws
        // ClassCastException here.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clear the child fragment manager so a detached fragment does not keep a stale one
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the date string of a history record, or an empty string for an index outside
     * 0..size-1.
     */
    public static String getHistoryDateString(int index) {
        if (index < 0) {
            return "";
        }
        if (index >= Common.history.size()) {
            return "";
        }

        return Common.history.get(index).date;

    }

    /**
     * Converts one history record into the value plotted for a graph type, returning 0 for an
     * out-of-range index or an unknown type. Distance comes back in hundredths: multiplied by 100
     * when the distance unit equals b2i of byte 128, otherwise also by 1.609344 (miles to km),
     * e.g. 2.5 becomes 250 or about 402. Fat is total calories times a fixed factor.
     */
    public static float getHistoryData(int index, int graphType) {
        if (index < 0) {
            return 0;
        }
        if (index >= Common.history.size()) {
            return 0;
        }

        switch (graphType) {
            case STEP_WEEK:
            case STEP_MONTH:
                return Common.history.get(index).getSteps();
            case CALORIES_WEEK:
            case CALORIES_MONTH:
                return Common.history.get(index).getTotalCal();
            case EXTIME_WEEK:
            case EXTIME_MONTH:
                return Common.history.get(index).getExTime();
            case DIST_WEEK:
            case DIST_MONTH:
                // The cast to int drops the fraction before the float return, so a distance keeps
                // whole hundredths only.
                return (int) (Common.history.get(index).getDistanceUnit() == Common.b2i((byte) 128) ? Common.history.get(index).getDistance() * 100 : Common.history.get(index).getDistance() * 100 * 1.609344f);
            case FAT_WEEK:
            case FAT_MONTH:
                return Common.history.get(index).getTotalCal() * 0.12959781f;
        }

        return 0;

    }

    /**
     * Redraws the current type on the view of the tab that owns it: step and distance on the step
     * fragment, calories and fat on the calories fragment, exercise time on its own fragment.
     */
    public static void updateGraph() {

        switch (curGraphType) {
            case STEP_WEEK:
            case STEP_MONTH:
                drawBars(HistoryGraphStepFragment.mView, curGraphType);
                break;
            case CALORIES_WEEK:
            case CALORIES_MONTH:
                drawBars(HistoryGraphCalFragment.mView, curGraphType);
                break;
            case EXTIME_WEEK:
            case EXTIME_MONTH:
                drawBars(HistoryGraphExtimeFragment.mView, curGraphType);
                break;
            case DIST_WEEK:
            case DIST_MONTH:
                drawBars(HistoryGraphStepFragment.mView, curGraphType);
                break;
            case FAT_WEEK:
            case FAT_MONTH:
                drawBars(HistoryGraphCalFragment.mView, curGraphType);
                break;

        }
    }

    /**
     * Left empty; onCreateView calls it after setTabColor.
     */
    public static void setTabIcon(TabHost tabhost) {
    }

    /**
     * Parses date with Common.dateFormat and returns true when it lies strictly between start and
     * end or equals either of them, so both ends are inclusive; an unparsable date gives false.
     * Since && binds tighter than ||, the equality tests stand on their own.
     */
    static boolean isWithinPeriod(Date start, Date end, String date) {
        Date d = null;
        try {
            d = Common.dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        if (end.after(d) && start.before(d) || start.equals(d) || end.equals(d)) {
            return true;
        }
        return false;
    }

    /**
     * Renders the whole chart for graphType into the shared bitmap and sets it as v's background.
     * It works out the period's first and last dates and the bar count, walks the history records
     * from the period's start index to fill one value and one goal per bar, finds the largest
     * value, then scales bars, goal lines and five axis labels to an 800-pixel plot area starting
     * at y=80.
     */
    public static void drawBars(View v, int graphType) {
        // Views of tabs not yet created are null, so drawing is skipped.
        if (v == null) {

            return;
        }
        // CLEAR mode wipes every pixel to transparent, so nothing from the previous graph remains
        // on the shared bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (Common.history.size() <= 0) {
            // A white page with black text centred at (600, 500),
            // the middle of the bitmap.
            paint.setColor(Color.WHITE);
            paint.setStyle(Style.FILL);
            canvas.drawPaint(paint);

            // A 240-pixel message is drawn with CENTER alignment, so x=600 is its middle, not its
            // left edge.
            paint.setColor(Color.BLACK);
            paint.setTextSize(240);
            paint.setTypeface(Common.fontl);

            paint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(Common.mActivity.getString(R.string.NO_GRAPH), 600, 500, paint);

            Drawable d = new BitmapDrawable(v.getResources(), bm);
            v.setBackground(d);

            return;
        }

        String startDate = "";
        Date firstDate = null;
        Date lastDate = null;
        int totalBars = 0;
        int startOfWeek;
        List<Integer> historyIndexList = null;


        // Week and month types share one list variable; recordIndex below is built from whichever
        // list is chosen here.
        switch (graphType) {
            case STEP_MONTH:
            case CALORIES_MONTH:
            case EXTIME_MONTH:

            case DIST_MONTH:
            case FAT_MONTH:
                historyIndexList = Common.historyDateIndexByMonth;
                // An index entry of 0 or less is treated as 0, so the period starts at the first
                // record.
                startDate = Common.history.get((historyIndexList.get(curHistoryIndex) > 0) ? historyIndexList.get(curHistoryIndex) : 0).date;
                try {
                    firstDate = Common.dateFormat.parse(startDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }
                // The date is shifted back by DateUtil.getDay minus one days, and lastDate is
                // taken as getTotalDays minus one days after that, giving the window
                // isWithinPeriod checks.
                firstDate = DateUtil.addDays(firstDate, 1 - DateUtil.getDay(firstDate));
                lastDate = DateUtil.addDays(firstDate, DateUtil.getTotalDays(firstDate) - 1);
                try {
                    // One bar per value getTotalDays returns for the period's start date, e.g. 30
                    // gives 30 bars each 1200/32 = 37 pixels wide.
                    totalBars = DateUtil.getTotalDays(Common.dateFormat.parse(Common.history.get((historyIndexList.get(curHistoryIndex) > 0) ? historyIndexList.get(curHistoryIndex) : 0).date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    totalBars = 0;
                }
                break;
            case STEP_WEEK:
            case CALORIES_WEEK:
            case EXTIME_WEEK:
            case DIST_WEEK:
            case FAT_WEEK:
                historyIndexList = Common.historyDateIndexByWeek;
                // Unlike the month branch, an empty week list returns here before
                // get(curHistoryIndex) is reached.
                if (Common.history.size() == 0 || historyIndexList.size() == 0) {
                    return;
                }
                startDate = Common.history.get((historyIndexList.get(curHistoryIndex) > 0) ? historyIndexList.get(curHistoryIndex) : 0).date;

                try {
                    firstDate = Common.dateFormat.parse(startDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }
                // move back to the first day of the week
                startOfWeek = 1 - DateUtil.getDayOfWeek(firstDate);
                if (startOfWeek > 0) startOfWeek = startOfWeek - 7;
                firstDate = DateUtil.addDays(firstDate, startOfWeek);
                // A week window is always seven days from firstDate, inclusive at both ends.
                lastDate = DateUtil.addDays(firstDate, 6);
                totalBars = 7;
                break;
            default:
                totalBars = 7;
                break;
        }


        // Month types reach this check only after the list has already been read by index.
        if (historyIndexList.size() == 0) {
            return;
        }
        // Two spare bar widths leave room for the axis labels and margins, e.g. a week gives
        // 1200/9 = 133 pixels per bar slot.
        int barWidth = GRAPH_WIDTH / (totalBars + 2);
        // Both arrays start at zero; a bar with no record keeps 0 data and a 0 goal, and a goal is
        // drawn only when greater than 0.
        int[] dailyData = new int[totalBars];
        int[] goalData = new int[totalBars];


        int barColor = 0;
        int matched = 0;
        int max_val = 0;
        boolean inPeriod;
        int recordIndex, recordDay, barDay;
        // matched counts consumed records, so each record is compared with bars until one has the
        // same day. E.g. if the period starts at record 10 whose day is 3, bars 0 and 1 stay
        // empty, bar 2 takes record 10, and record 11 is tested from bar 3 on.
        for (int i = 0; i < totalBars; i++) {
            // a history entry is only consumed when it belongs to the day of this bar
            recordIndex = matched + (historyIndexList.get(curHistoryIndex) > 0 ? historyIndexList.get(curHistoryIndex) : 0);

            // Once records run out, the remaining bars stay at zero.
            if (recordIndex < Common.history.size()) {
                String thisDate = Common.history.get(recordIndex).date;
                if (!DateUtil.isDateValid(thisDate)) continue;

                inPeriod = isWithinPeriod(firstDate, lastDate, thisDate);
                if (!inPeriod) continue;//this date is outside this period

                // The goal is used only when the record's goal unit matches the metric, compared
                // against b2i of bytes 0, 64 and 128; any other unit gives -1 and no goal line.
                // barColor ends up as the colour set for the last record examined.
                switch (graphType) {
                    case STEP_MONTH:
                    case STEP_WEEK:
                        if (Common.history.get(recordIndex).getGoalUnit() == Common.b2i((byte) 0))//step
                            goalData[i] = Common.history.get(recordIndex).getGoalInSteps();
                        else goalData[i] = -1;
                        barColor = Color.parseColor(HISTORY_STEP_COLOR);
                        break;
                    case DIST_MONTH:
                    case DIST_WEEK:
                        // A distance goal is kept in whole km or miles under byte 7's unit bits; the
                        // line is drawn in the bars' hundredths of a km.
                        if (Common.history.get(recordIndex).getGoalUnit() == Common.b2i((byte) 64))//distance
                            goalData[i] = (int) (Common.history.get(recordIndex).getDistanceUnit() == Common.b2i((byte) 128) ?
                                    (Common.history.get(recordIndex).getGoalInSteps() & 0x3FFFFF) * 100
                                    :
                                    (Common.history.get(recordIndex).getGoalInSteps() & 0x3FFFFF) * 100 * 1.609344f);
                        else goalData[i] = -1;
                        barColor = Color.parseColor(HISTORY_STEP_COLOR);
                        break;
                    case CALORIES_MONTH:
                    case CALORIES_WEEK:
                        if (Common.history.get(recordIndex).getGoalUnit() == Common.b2i((byte) 128))//calories
                            goalData[i] = Common.history.get(recordIndex).getGoalInSteps();
                        else goalData[i] = -1;
                        barColor = Color.parseColor(HISTORY_CAL_COLOR);
                        break;
                    case FAT_MONTH:
                    case FAT_WEEK:
                        // A calorie goal is scaled by the same factor getHistoryData uses for fat,
                        // so bar and goal line share one unit.
                        if (Common.history.get(recordIndex).getGoalUnit() == Common.b2i((byte) 128))//calories, convert to fat
                            goalData[i] = (int) (Common.history.get(recordIndex).getGoalInSteps() * 0.12959781f);
                        else goalData[i] = -1;
                        barColor = Color.parseColor(HISTORY_CAL_COLOR);
                        break;
                    default:
                        barColor = Color.parseColor(HISTORY_EXTIME_COLOR);
                }

                // day of the record and day of the bar
                switch (graphType) {
                    case STEP_WEEK:
                    case CALORIES_WEEK:
                    case EXTIME_WEEK:
                    case DIST_WEEK:
                    case FAT_WEEK:
                        try {
                            recordDay = DateUtil.getDayOfWeek(Common.dateFormat.parse(Common.history.get(recordIndex).date));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            recordDay = 0;
                        }
                        barDay = Common.mod(i, 7) + 1;
                        break;
                    case STEP_MONTH:
                    case CALORIES_MONTH:
                    case EXTIME_MONTH:
                    case DIST_MONTH:
                    case FAT_MONTH:
                        // parseInt throws NumberFormatException if the record's date has anything
                        // but digits after its eighth character.
                        recordDay = Integer.parseInt(Common.history.get(recordIndex).date.substring(8));
                        barDay = (i + 1);
                        break;
                    default:
                        recordDay = 0;
                        barDay = 0;
                        break;
                }

                // A record for a later day is not consumed: the bar is zeroed and its goal hidden,
                // and the same record is tried against the next bar.
                if (recordDay == barDay) {
                    dailyData[i] = (int) getHistoryData(recordIndex, graphType);
                    matched++;
                } else {
                    dailyData[i] = 0;
                    goalData[i] = -1;
                }
                // max_val spans both bars and goals, so a goal above every bar still fits inside
                // the plot.
                if (dailyData[i] > max_val) {//record max
                    max_val = dailyData[i];
                }
                if (goalData[i] > max_val) {//record max
                    max_val = goalData[i];
                }
            }
        }//end of for

        // Height of the plot area in pixels; the plot runs from y=80 to y=880.
        int max_mReading = 800;

        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
        dashPaint.setStrokeWidth(5);

        solidPaint.setColor(Color.parseColor("#E6E8D5"));
        solidPaint.setStyle(Style.FILL);
        // The filled panel and its white outline share the same bounds, inset 0.8 bar widths from
        // each side, e.g. from 106 to 1094 for a week.
        canvas.drawRect(barWidth * 0.8f, 80, GRAPH_WIDTH - barWidth * 0.8f, 80 + max_mReading, solidPaint);

        solidPaint.setColor(Color.WHITE);
        solidPaint.setStyle(Style.STROKE);
        solidPaint.setStrokeWidth(10);
        canvas.drawRect(barWidth * 0.8f, 80, GRAPH_WIDTH - barWidth * 0.8f, 80 + max_mReading, solidPaint);

        // Dashed grid lines sit at 20, 40, 60 and 80 percent of the plot height (y = 240, 400,
        // 560, 720), matching the four labels drawn further down.
        canvas.drawLine(barWidth * 0.8f, 80 + max_mReading * 0.2f, GRAPH_WIDTH - barWidth * 0.8f, 80 + max_mReading * 0.2f, dashPaint);
        canvas.drawLine(barWidth * 0.8f, 80 + max_mReading * 0.4f, GRAPH_WIDTH - barWidth * 0.8f, 80 + max_mReading * 0.4f, dashPaint);
        canvas.drawLine(barWidth * 0.8f, 80 + max_mReading * 0.6f, GRAPH_WIDTH - barWidth * 0.8f, 80 + max_mReading * 0.6f, dashPaint);
        canvas.drawLine(barWidth * 0.8f, 80 + max_mReading * 0.8f, GRAPH_WIDTH - barWidth * 0.8f, 80 + max_mReading * 0.8f, dashPaint);
        //values
        paint.setTypeface(Common.fontr);
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(36);

        String maxStr = "";
        String maxStrConv = "";
        String max1stStr = "";
        String max2ndStr = "";
        String max3rdStr = "";
        String max4thStr = "";

        // Builds the axis text: maxStrConv with its unit at the top and four labels at 4/5 down to
        // 1/5 of max_val. Except for exercise time, the four labels are blanked when max_val is 10
        // or less.
        switch (graphType) {
            case STEP_MONTH:
            case STEP_WEEK:
                maxStr = Common.mActivity.getString(R.string.HG_STEPS);
                maxStrConv = String.valueOf(max_val);
                if (max_val > 10) {
                    max1stStr = String.valueOf((int) (max_val * 4 / 5.0f));
                    max2ndStr = String.valueOf((int) (max_val * 3 / 5.0f));
                    max3rdStr = String.valueOf((int) (max_val * 2 / 5.0f));
                    max4thStr = String.valueOf((int) (max_val * 1 / 5.0f));
                } else {
                    max1stStr = "";
                    max2ndStr = "";
                    max3rdStr = "";
                    max4thStr = "";
                }
                break;
            case DIST_MONTH:
            case DIST_WEEK:
                maxStr = Common.mActivity.getString(R.string.HG_KM);
                // Distance values are in hundredths, so they are divided by 100 for display, e.g.
                // max_val 1234 shows "12.34".
                maxStrConv = String.format("%.2f", max_val / 100.0f);
                if (max_val > 10) {
                    max1stStr = String.format("%.2f", max_val * 4 / 5.0f / 100.0f);
                    max2ndStr = String.format("%.2f", max_val * 3 / 5.0f / 100.0f);
                    max3rdStr = String.format("%.2f", max_val * 2 / 5.0f / 100.0f);
                    max4thStr = String.format("%.2f", max_val * 1 / 5.0f / 100.0f);
                } else {
                    max1stStr = "";
                    max2ndStr = "";
                    max3rdStr = "";
                    max4thStr = "";
                }
                break;
            case FAT_MONTH:
            case FAT_WEEK:
            case CALORIES_MONTH:
            case CALORIES_WEEK:

                if (graphType == FAT_MONTH || graphType == FAT_WEEK)
                    maxStr = Common.mActivity.getString(R.string.HG_GRAMS);
                else maxStr = Common.mActivity.getString(R.string.HG_KCALS);
                maxStrConv = String.valueOf(max_val);
                if (max_val > 10) {
                    max1stStr = String.valueOf((int) (max_val * 4 / 5f));
                    max2ndStr = String.valueOf((int) (max_val * 3 / 5f));
                    max3rdStr = String.valueOf((int) (max_val * 2 / 5f));
                    max4thStr = String.valueOf((int) (max_val * 1 / 5f));
                } else {
                    max1stStr = "";
                    max2ndStr = "";
                    max3rdStr = "";
                    max4thStr = "";
                }
                break;
            case EXTIME_MONTH:
            case EXTIME_WEEK:
                maxStr = Common.mActivity.getString(R.string.SG_HOURS);
                // Exercise time is divided by 60 for display, e.g. max_val 90 shows "1.50", and
                // its four labels are printed at any max_val.
                maxStrConv = String.format("%.2f", max_val / 60.0f);
                max1stStr = String.format("%.2f", max_val * 4 / 60f / 5f);
                max2ndStr = String.format("%.2f", max_val * 3 / 60f / 5f);
                max3rdStr = String.format("%.2f", max_val * 2 / 60f / 5f);
                max4thStr = String.format("%.2f", max_val * 1 / 60f / 5f);
                break;
        }//end of switch
        paint.setTextAlign(Align.CENTER);
        // Each bar is scaled to max_val, e.g. 5000 against a max of 10000 is 400 pixels high,
        // drawn from y=480 down to y=880 and two-thirds of a bar width wide. When max_val is 0 the
        // float division gives NaN, which the int cast turns into 0, so every bar is flat.
        for (int i = 0; i < totalBars; i++) {

            paint.setColor(barColor);
            dailyData[i] = (int) (dailyData[i] * max_mReading / (float) max_val);
            canvas.drawRect(barWidth + i * barWidth, 80 + max_mReading - dailyData[i], barWidth + i * barWidth + (barWidth * 2 / 3), 80 + max_mReading, paint);

            // The goal line is scaled like the bars and runs one bar width, starting a sixth of a
            // bar width left of the bar.
            if (goalData[i] > 0) {
                goalData[i] = (int) (goalData[i] * max_mReading / (float) max_val);
                solidPaint.setStrokeWidth(5);
                solidPaint.setColor(Color.CYAN);
                canvas.drawLine(barWidth + i * barWidth - barWidth / 6, 80 + max_mReading - goalData[i], barWidth + i * barWidth + barWidth - barWidth / 6, 80 + max_mReading - goalData[i], solidPaint);
            }
            paint.setColor(Color.parseColor("#520F3D"));
            // Seven bars get weekday names from DateUtil.WeekDay at size 60; any other count gets
            // day numbers 1..n at size 24, placed just below the plot.
            if (totalBars == 7) {
                paint.setTextSize(60);
                canvas.drawText(DateUtil.WeekDay[Common.mod(i, 7)], barWidth + i * barWidth + (barWidth / 3), max_mReading * 1.07f + 80, paint);
            } else {
                paint.setTextSize(24);
                canvas.drawText(String.valueOf(i + 1), barWidth + i * barWidth + (barWidth / 3), max_mReading * 1.05f + 80, paint);
            }
        }
        paint.setTextSize(36);
        paint.setTextAlign(Align.LEFT);
        // Axis labels sit left of the plot at 0.2 bar widths, each baseline 8 pixels above its
        // grid line; the top one carries the unit name.
        canvas.drawText(maxStrConv + " " + maxStr, barWidth * 0.2f, 80 * 0.90f, paint);
        canvas.drawText(max1stStr, barWidth * 0.2f, 80 * 0.90f + max_mReading * 0.2f, paint);
        canvas.drawText(max2ndStr, barWidth * 0.2f, 80 * 0.90f + max_mReading * 0.4f, paint);
        canvas.drawText(max3rdStr, barWidth * 0.2f, 80 * 0.90f + max_mReading * 0.6f, paint);
        canvas.drawText(max4thStr, barWidth * 0.2f, 80 * 0.90f + max_mReading * 0.8f, paint);


        // The bitmap is wrapped without copying it for this view, so a later drawBars call for
        // another type redraws the same pixels.
        Drawable d = new BitmapDrawable(v.getResources(), bm);
        v.setBackground(d);


    }

    /**
     * Points curHistoryIndex at the latest entry of the week or month list that curGraphType uses,
     * or 0 when that list is empty; an unknown type leaves the index unchanged.
     */
    public static void resetCurHistoryIndex() {
        switch (curGraphType) {
            case STEP_WEEK:
            case CALORIES_WEEK:
            case EXTIME_WEEK:
            case DIST_WEEK:
            case FAT_WEEK:
                if (Common.historyDateStringByWeek.size() > 0) {
                    curHistoryIndex = Common.historyDateStringByWeek.size() - 1;//view recent week data
                } else {
                    curHistoryIndex = 0;
                }
                break;
            case STEP_MONTH:
            case CALORIES_MONTH:
            case EXTIME_MONTH:
            case DIST_MONTH:
            case FAT_MONTH:
                if (Common.historyDateStringByMonth.size() > 0) {
                    curHistoryIndex = Common.historyDateStringByMonth.size() - 1;//view recent month data
                } else {
                    curHistoryIndex = 0;
                }
                break;
        }
    }


}
