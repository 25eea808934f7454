/*
 * Shows three stacked panels of toggle icons for the mode, reminder and notification groups, and
 * turns each tap into a change of a per-group bit field, a stored setting in Common.mSetting and a
 * call on Common.mBLE. onCreateView fills the per-group tables, inflates the layout and has
 * addIcon build each panel's grid of icon cells, whose positions index that group's row of
 * ble_mask. Switching a reminder on flies in an edit view whose HH:MM texts are packed into
 * Common.mSetting by updateSetting when its done button is pressed; updateEdit unpacks them back
 * into text. Tab and cell taps post slide runnables that move the reminder and notification panels
 * between UP, MIDDLE and DOWN by offsets measured a second after creation. While any slide or edit
 * animation runs, tab and cell click listeners are cleared, and they are put back when it ends.
 */
package com.brinezo.usaproactive2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class ExtraFragment extends Fragment {
    /**
     * Both are the screen width in dp divided by 20 and 18, set in onCreateView and passed to
     * setTextSize. For example, a 1080-pixel-wide screen at density 3 is 360 dp, which gives 18
     * and 20.
     */
    static int fontSize, editFontSize;
    /**
     * Cell height per group, indexed by group id minus one. onCreateView starts it at screen width
     * over cells per row, and adjustBarHeight replaces it once the root view has been measured.
     */
    int[] heightRowChild;
    /**
     * Drawable id tables per group, filled in onCreateView and read as onDrawable[group][position]
     * for a lit cell and offDrawable[group][position] for an unlit one.
     */
    static int[][] onDrawable = new int[3][], offDrawable = new int[3][];
    static short[] mode_ble_on;
    /**
     * One runnable per group that brings that group's panel forward. Cell taps post the tapped
     * group's entry through h.
     */
    static Runnable[] slide = new Runnable[3];
    /**
     * Mode masks for one device family, with one entry per mode cell position (14 positions). Each
     * nonzero entry is a single bit of the mode bit field. A zero entry means the cell has no bit:
     * addIcon draws it faded, and a tap XORs nothing into the field. updateBLEMask picks which of
     * the three tables is live in ble_mask[0].
     */
    static final short[] mode_ble_on_PR121 = new short[]{1, 2, 4, 8, 16, 32, 64, 0, 0, 0, 128, 0, 0, 8};
    static final short[] mode_ble_on_PR124 = new short[]{1, 2, 4, 8, 16, 32, 64, 0, 256, 1024, 4096, 2048, 512, 8};
    /**
     * Positions 6, 7, 9 and 13 are zero in this table, so updateSetting always clears alarmOn and
     * the two high bytes it controls for devices using it.
     */
    static final short[] mode_ble_on_PR155 = new short[]{1, 4, 2, 8, 16, 32, 0, 0, 0, 0, 64, 0, 0, 0};
    /**
     * Second byte of the two-byte message that writeNotification gets when the notification cell
     * at that position is tapped. The first byte is always 4.
     */
    static final byte[] notification_ble = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Bits of the notification bit field, one per notification cell position: position 0 uses 2
     * and position 8 uses 512.
     */
    static final short[] notification_ble_enabled = new short[]{2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Mask table per group, indexed by group id minus one and then by cell position. The mode row
     * starts as the PR121 table and updateBLEMask swaps it. The reminder row gives the three
     * reminders bits 1, 2 and 4.
     */
    static short[][] ble_mask = new short[][]{ExtraFragment.mode_ble_on_PR121, new short[]{1, 2, 4}, ExtraFragment.notification_ble_enabled};
    /**
     * Icons per mode position, parallel to the mask tables. Positions without an icon of their own
     * use a transparent one-pixel drawable in both the on and the off table.
     */
    static final int[] mode_on = new int[]{R.drawable.mode_1_on, R.drawable.mode_2_on, R.drawable.mode_3_on, R.drawable.mode_4_on, R.drawable.mode_5_on, R.drawable.mode_6_on, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.mode_10_on, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel};
    static final int[] mode_off = new int[]{R.drawable.mode_1_off, R.drawable.mode_2_off, R.drawable.mode_3_off, R.drawable.mode_4_off, R.drawable.mode_5_off, R.drawable.mode_6_off, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.mode_10_off, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel, R.drawable.single_transparent_pixel};
    /**
     * Icons per notification position, on and off, parallel to notification_ble_enabled.
     */
    static final int[] noti_on = new int[]{R.drawable.noti_1_on, R.drawable.noti_2_on, R.drawable.noti_3_on, R.drawable.noti_4_on, R.drawable.noti_5_on, R.drawable.noti_6_on, R.drawable.noti_7_on, R.drawable.noti_8_on, R.drawable.noti_9_on};
    static final int[] noti_off = new int[]{R.drawable.noti_1_off, R.drawable.noti_2_off, R.drawable.noti_3_off, R.drawable.noti_4_off, R.drawable.noti_5_off, R.drawable.noti_6_off, R.drawable.noti_7_off, R.drawable.noti_8_off, R.drawable.noti_9_off};
    /**
     * Icons for the three reminders in position order, the same order as the edit panels and done
     * buttons.
     */
    static final int[] remi_on = new int[]{R.drawable.remi_1_on, R.drawable.remi_2_on, R.drawable.remi_3_on};
    static final int[] remi_off = new int[]{R.drawable.remi_1_off, R.drawable.remi_2_off, R.drawable.remi_3_off};
    static final int[] remi_bg = new int[]{R.drawable.remi_1_bg, R.drawable.remi_2_bg, R.drawable.remi_3_bg};
    /**
     * Positions held by reminderPos and notificationPos. UP is the resting place. MIDDLE lies
     * reminderOffset below it and DOWN lies modeOffset below it, both in units of the root view's
     * height.
     */
    static final int UP = 1, DOWN = 2, MIDDLE = 3;
    /**
     * Group ids, counted from 1. Every per-group array is indexed with the id minus one.
     */
    static final int MODE = 1, REMINDER = 2, NOTIFICATION = 3;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * loads the class. It runs the delayed measurement and the slide runnables.
     */
    static Handler h = new Handler();
    /**
     * Overlay shown by dimOn while an edit view is open and hidden by dimOff when it leaves.
     */
    static LinearLayout dimmerLL;
    /**
     * Background colour per group and position for a lit cell, filled in onCreateView from the
     * three tables below. Every entry is fully transparent, so a lit cell lets the colour behind
     * it show, while an unlit cell gets itemOffBgColor.
     */
    static String[][] bgColor = new String[3][];
    /**
     * Colours for the three tabs in order. onCreateView applies them and later in the same call
     * replaces them with background drawables.
     */
    static String[] tabBgColor = new String[]{
            "#BA71AB",
            "#520F3D",
            "#BA71AB"
    };
    /**
     * Background of every unlit cell, and of any cell past the end of its group's mask.
     */
    static String itemOffBgColor = "#E7E9DC";
    static String reminderBgColor = "#E7E9DC";
    static String doneButtonColor = "#520F3D";
    final static String modeOnBgColor[] = new String[]{
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000"
    };
    final static String reminderOnBgColor[] = new String[]{
            "#00000000",
            "#00000000",
            "#00000000"

    };
    final static String notificationOnBgColor[] = new String[]{
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000",
            "#00000000"
    };
    /**
     * Cells per row for mode, reminder and notification. A cell's position is its row times this
     * count plus its column, so the second mode row starts at position 4 and the second
     * notification row at position 3.
     */
    final static int[] numRowChild = new int[]{4, 3, 3};
    public static int index = 5;
    /**
     * modeOffset and reminderOffset are slide distances as fractions of the root view's height.
     * The delayed runnable in onCreateView computes them; before it runs they are zero.
     */
    float modeOffset, reminderOffset, density;
    /**
     * These start at zero and are copied into status in onCreateView. updateEdit then overwrites
     * status from Common.mSetting before any cell is drawn.
     */
    short modeStatus, remiStatus, notiStatus;
    /**
     * Screen metrics filled in onCreateView. The sizes, paddings, corners and shift widths below
     * come from its pixel width and height.
     */
    DisplayMetrics dm;
    TextView moveEveryTV, moveStartTV, moveStopTV;
    TextView moveEveryValueTV, moveStartValueTV, moveStopValueTV;
    TextView pillEveryTV, pillStartTV, pillStopTV;
    TextView pillEveryValueTV, pillStartValueTV, pillStopValueTV;
    TextView hydrateEveryTV, hydrateStartTV, hydrateStopTV;
    TextView hydrateEveryValueTV, hydrateStartValueTV, hydrateStopValueTV;
    ImageView moveIV, pillIV, hydrateIV;
    LinearLayout moveLL, pillLL, hydrateLL;
    int padding, paddingMode;
    /**
     * Current bit field per group. Cell taps XOR their mask into it, and updateSetting(-1) copies
     * it into Common.mSetting.
     */
    short[] status = new short[3];
    /**
     * Four points, each a full screen width or height beyond an edge, that the edit area flies in
     * from and out to. They are set in onCreateView.
     */
    int[] xCorners = new int[4], yCorners = new int[4];
    /**
     * The three edit panels, in the same order as the reminder cells. Only one is visible at a
     * time.
     */
    LinearLayout[] reminderEditLLs = new LinearLayout[3];
    LinearLayout[] tabLL = new LinearLayout[3];
    LinearLayout[] contentLL = new LinearLayout[3];
    LinearLayout[] doneBtnLLs = new LinearLayout[3];
    TextView[] tabTV = new TextView[3];
    ImageView[] reminderIVs = new ImageView[3];
    /**
     * Spacer rows whose heights adjustBarHeight sets to one or two bar heights.
     */
    LinearLayout remiBlankLL, notiBlankLL, remiEditBlankLL;
    LinearLayout reminderEditLL;
    View rootView;
    /**
     * These are static, so they outlive the view. onCreateView and updateGraphics reset them with
     * curItem to the state with the notification panel forward.
     */
    static int reminderPos, notificationPos;
    static int curItem;
    /**
     * Background and icon of each reminder cell, captured by addIcon so a done button can light
     * its reminder's cell.
     */
    LinearLayout[] reminderBgLLs = new LinearLayout[3];
    TextView[] reminderTVs = new TextView[3];
    TextView[] moveValueTVs = new TextView[3];
    TextView[] pillValueTVs = new TextView[3];
    TextView[] hydrateValueTVs = new TextView[3];
    /**
     * Value texts per reminder, in the order interval, start, stop. setValuesHdlr attaches a time
     * picker to each one.
     */
    TextView[][] reminderValueTVs = new TextView[3][3];
    /**
     * Runs the notification slide with modeOffset as it is when the runnable runs, not as it was
     * when the runnable was created.
     */
    Runnable moveUpNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            moveUpNotification(modeOffset);
        }
    };
    /**
     * Like the runnable above, it reads modeOffset at run time, here for the reminder panel moving
     * down.
     */
    Runnable moveDownReminderRunnable = new Runnable() {
        @Override
        public void run() {
            moveDownReminder(modeOffset);
        }
    };

    /**
     * Chooses the live mode mask table from the stored device name. For a name starting with PR or
     * CS, the number in characters 2 to 4 decides: 121 or 151 gives the PR121 table, 155 or 0
     * gives the PR155 table, and any other number gives PR124. A null name or another prefix
     * leaves ble_mask[0] as it was. A non-null name needs at least two characters, and with a
     * matching prefix at least five with digits there, or substring or Integer.valueOf throws. For
     * example, a name beginning CS151 selects PR121.
     */
    void updateBLEMask() {
        Common.printToast("updateBLEMask:" + Common.mPhoneSetting.deviceName);
        if (Common.mPhoneSetting.deviceName != null && (Common.mPhoneSetting.deviceName.substring(0, 2).equals("PR") || Common.mPhoneSetting.deviceName.substring(0, 2).equals("CS"))) {
            if (Integer.valueOf(Common.mPhoneSetting.deviceName.substring(2, 5)) == 121 || Integer.valueOf(Common.mPhoneSetting.deviceName.substring(2, 5)) == 151) {
                Common.printToast("updateBLEMask 121");
                ble_mask[0] = mode_ble_on_PR121;
            } else if (Integer.valueOf(Common.mPhoneSetting.deviceName.substring(2, 5)) == 155 || Integer.valueOf(Common.mPhoneSetting.deviceName.substring(2, 5)) == 0) {
                Common.printToast("updateBLEMask 155");
                ble_mask[0] = mode_ble_on_PR155;
            } else {
                Common.printToast("updateBLEMask 124");
                ble_mask[0] = mode_ble_on_PR124;
            }
        }
    }

    /**
     * The order here matters. The static tables are filled before addIcon reads them, and
     * updateEdit loads status from Common.mSetting before addIcon draws. Listeners and corners are
     * set after the views are found. heightRowChild starts as screen width over cells per row, for
     * example 1080 / 4 = 270 for mode, until the delayed adjustBarHeight replaces it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        dm = new DisplayMetrics();
        Common.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = getResources().getDisplayMetrics().density;
        heightRowChild = new int[]{dm.widthPixels / numRowChild[0], dm.widthPixels / numRowChild[1], dm.widthPixels / numRowChild[2]};
        fontSize = ((int) (dm.widthPixels / density)) / 20;
        editFontSize = ((int) (dm.widthPixels / density)) / 18;
        // Both panels start UP, and curItem is set to NOTIFICATION further down. This is the state
        // the slideFor methods expect at first.
        reminderPos = UP;
        notificationPos = UP;
        bgColor[ExtraFragment.MODE - 1] = modeOnBgColor;
        bgColor[ExtraFragment.REMINDER - 1] = reminderOnBgColor;
        bgColor[ExtraFragment.NOTIFICATION - 1] = notificationOnBgColor;
        onDrawable[ExtraFragment.MODE - 1] = mode_on;
        onDrawable[ExtraFragment.REMINDER - 1] = remi_on;
        onDrawable[ExtraFragment.NOTIFICATION - 1] = noti_on;
        offDrawable[ExtraFragment.MODE - 1] = mode_off;
        offDrawable[ExtraFragment.REMINDER - 1] = remi_off;
        offDrawable[ExtraFragment.NOTIFICATION - 1] = noti_off;
        // status takes the field values here, but updateEdit, which runs before addIcon,
        // overwrites all three from Common.mSetting.
        status[ExtraFragment.MODE - 1] = modeStatus;
        status[ExtraFragment.REMINDER - 1] = remiStatus;
        status[ExtraFragment.NOTIFICATION - 1] = notiStatus;
        // Each group's runnable calls its slideFor method. Cell listeners post these after every
        // tap.
        slide[ExtraFragment.MODE - 1] = new Runnable() {
            @Override
            public void run() {
                slideForMode();
            }
        };
        slide[ExtraFragment.REMINDER - 1] = new Runnable() {
            @Override
            public void run() {
                slideForReminder();
            }
        };
        slide[ExtraFragment.NOTIFICATION - 1] = new Runnable() {
            @Override
            public void run() {
                slideForNotification();
            }
        };
        // Inflated without attaching to the container. The view is returned at the end for the
        // fragment to place.
        rootView = inflater.inflate(R.layout.tab_extra, container,
                false);
        // Tab bars, titles and content panels are kept in group order so that tabLL[MODE - 1] and
        // the others line up with the tables.
        tabLL[ExtraFragment.MODE - 1] = (LinearLayout) rootView.findViewById(R.id.modeTab);
        tabLL[ExtraFragment.REMINDER - 1] = (LinearLayout) rootView.findViewById(R.id.reminderTab);
        tabLL[ExtraFragment.NOTIFICATION - 1] = (LinearLayout) rootView.findViewById(R.id.notificationTab);
        tabTV[ExtraFragment.MODE - 1] = ((TextView) rootView.findViewById(R.id.modeTV));
        tabTV[ExtraFragment.REMINDER - 1] = ((TextView) rootView.findViewById(R.id.reminderTV));
        tabTV[ExtraFragment.NOTIFICATION - 1] = ((TextView) rootView.findViewById(R.id.notificationTV));
        contentLL[ExtraFragment.MODE - 1] = (LinearLayout) rootView.findViewById(R.id.modeContent);
        contentLL[ExtraFragment.REMINDER - 1] = (LinearLayout) rootView.findViewById(R.id.reminderContent);
        contentLL[ExtraFragment.NOTIFICATION - 1] = (LinearLayout) rootView.findViewById(R.id.notificationContent);
        // reminderEditLL is the area the edit animations move. The spacers are resized by
        // adjustBarHeight.
        reminderEditLL = (LinearLayout) rootView.findViewById(R.id.reminderEditLinearLayout);
        remiBlankLL = (LinearLayout) rootView.findViewById(R.id.remiBlank);
        notiBlankLL = (LinearLayout) rootView.findViewById(R.id.notiBlank);
        remiEditBlankLL = (LinearLayout) rootView.findViewById(R.id.remiEditBlank);
        // One done button per reminder, in the same order as reminderEditLLs.
        doneBtnLLs[0] = (LinearLayout) rootView.findViewById(R.id.doneButton1);
        doneBtnLLs[1] = (LinearLayout) rootView.findViewById(R.id.doneButton2);
        doneBtnLLs[2] = (LinearLayout) rootView.findViewById(R.id.doneButton3);

        reminderTVs[0] = (TextView) rootView.findViewById(R.id.moveTextView);
        reminderTVs[1] = (TextView) rootView.findViewById(R.id.pillTextView);
        reminderTVs[2] = (TextView) rootView.findViewById(R.id.hydrateTextView);

        moveLL = (LinearLayout) rootView.findViewById(R.id.moveLinearLayout);
        pillLL = (LinearLayout) rootView.findViewById(R.id.pillLinearLayout);
        hydrateLL = (LinearLayout) rootView.findViewById(R.id.hydrateLinearLayout);
        moveIV = (ImageView) rootView.findViewById(R.id.moveImageView);
        pillIV = (ImageView) rootView.findViewById(R.id.pillImageView);
        hydrateIV = (ImageView) rootView.findViewById(R.id.hydrateImageView);
        dimmerLL = (LinearLayout) rootView.findViewById(R.id.dimmer);

        // Icon padding is width / 16 for reminder and notification cells and width / 22 for mode
        // cells. For a 1080-pixel width that is 67 and 49 pixels.
        padding = dm.widthPixels / 16;
        paddingMode = dm.widthPixels / 22;
        moveIV.setPadding(padding, padding, padding, padding);
        pillIV.setPadding(padding, padding, padding, padding);
        hydrateIV.setPadding(padding, padding, padding, padding);

        ((RelativeLayout) moveLL.getParent()).setBackgroundColor(Color.parseColor(reminderBgColor));
        ((RelativeLayout) pillLL.getParent()).setBackgroundColor(Color.parseColor(reminderBgColor));
        ((RelativeLayout) hydrateLL.getParent()).setBackgroundColor(Color.parseColor(reminderBgColor));

        // The edit area's first three children are taken as the reminder edit panels, so the
        // layout must keep them in reminder order.
        reminderEditLLs[0] = (LinearLayout) ((LinearLayout) rootView.findViewById(R.id.reminderEditArea)).getChildAt(0);
        reminderEditLLs[1] = (LinearLayout) ((LinearLayout) rootView.findViewById(R.id.reminderEditArea)).getChildAt(1);
        reminderEditLLs[2] = (LinearLayout) ((LinearLayout) rootView.findViewById(R.id.reminderEditArea)).getChildAt(2);

        moveEveryTV = (TextView) rootView.findViewById(R.id.moveEveryTextView);
        moveEveryValueTV = (TextView) rootView.findViewById(R.id.moveEveryValueTextView);
        moveStartTV = (TextView) rootView.findViewById(R.id.moveStartTextView);
        moveStartValueTV = (TextView) rootView.findViewById(R.id.moveStartValueTextView);
        moveStopTV = (TextView) rootView.findViewById(R.id.moveStopTextView);
        moveStopValueTV = (TextView) rootView.findViewById(R.id.moveStopValueTextView);
        // Interval, start, stop order, shared with the pill and hydrate arrays below.
        moveValueTVs[0] = moveEveryValueTV;
        moveValueTVs[1] = moveStartValueTV;
        moveValueTVs[2] = moveStopValueTV;

        moveEveryTV.setTypeface(Common.fontl);
        moveEveryValueTV.setTypeface(Common.fontl);
        moveStartTV.setTypeface(Common.fontl);
        moveStartValueTV.setTypeface(Common.fontl);
        moveStopTV.setTypeface(Common.fontl);
        moveStopValueTV.setTypeface(Common.fontl);

        moveEveryTV.setTextSize(fontSize);
        moveEveryValueTV.setTextSize(editFontSize);
        moveStartTV.setTextSize(fontSize);
        moveStartValueTV.setTextSize(editFontSize);
        moveStopTV.setTextSize(fontSize);
        moveStopValueTV.setTextSize(editFontSize);

        pillEveryTV = (TextView) rootView.findViewById(R.id.pillEveryTextView);
        pillEveryValueTV = (TextView) rootView.findViewById(R.id.pillEveryValueTextView);
        pillStartTV = (TextView) rootView.findViewById(R.id.pillStartTextView);
        pillStartValueTV = (TextView) rootView.findViewById(R.id.pillStartValueTextView);
        pillStopTV = (TextView) rootView.findViewById(R.id.pillStopTextView);
        pillStopValueTV = (TextView) rootView.findViewById(R.id.pillStopValueTextView);
        pillValueTVs[0] = pillEveryValueTV;
        pillValueTVs[1] = pillStartValueTV;
        pillValueTVs[2] = pillStopValueTV;

        pillEveryTV.setTypeface(Common.fontl);
        pillEveryValueTV.setTypeface(Common.fontl);
        pillStartTV.setTypeface(Common.fontl);
        pillStartValueTV.setTypeface(Common.fontl);
        pillStopTV.setTypeface(Common.fontl);
        pillStopValueTV.setTypeface(Common.fontl);

        pillEveryTV.setTextSize(fontSize);
        pillEveryValueTV.setTextSize(editFontSize);
        pillStartTV.setTextSize(fontSize);
        pillStartValueTV.setTextSize(editFontSize);
        pillStopTV.setTextSize(fontSize);
        pillStopValueTV.setTextSize(editFontSize);

        hydrateEveryTV = (TextView) rootView.findViewById(R.id.hydrateEveryTextView);
        hydrateEveryValueTV = (TextView) rootView.findViewById(R.id.hydrateEveryValueTextView);
        hydrateStartTV = (TextView) rootView.findViewById(R.id.hydrateStartTextView);
        hydrateStartValueTV = (TextView) rootView.findViewById(R.id.hydrateStartValueTextView);
        hydrateStopTV = (TextView) rootView.findViewById(R.id.hydrateStopTextView);
        hydrateStopValueTV = (TextView) rootView.findViewById(R.id.hydrateStopValueTextView);
        hydrateValueTVs[0] = hydrateEveryValueTV;
        hydrateValueTVs[1] = hydrateStartValueTV;
        hydrateValueTVs[2] = hydrateStopValueTV;

        hydrateEveryTV.setTypeface(Common.fontl);
        hydrateEveryValueTV.setTypeface(Common.fontl);
        hydrateStartTV.setTypeface(Common.fontl);
        hydrateStartValueTV.setTypeface(Common.fontl);
        hydrateStopTV.setTypeface(Common.fontl);
        hydrateStopValueTV.setTypeface(Common.fontl);

        hydrateEveryTV.setTextSize(fontSize);
        hydrateEveryValueTV.setTextSize(editFontSize);
        hydrateStartTV.setTextSize(fontSize);
        hydrateStartValueTV.setTextSize(editFontSize);
        hydrateStopTV.setTextSize(fontSize);
        hydrateStopValueTV.setTextSize(editFontSize);

        // The rows follow reminder positions 0, 1 and 2, the same order as reminderEditLLs and
        // doneBtnLLs.
        reminderValueTVs[0] = moveValueTVs;
        reminderValueTVs[1] = pillValueTVs;
        reminderValueTVs[2] = hydrateValueTVs;

        for (int i = 0; i < 3; i++) {
            reminderTVs[i].setTypeface(Common.fontl);
            reminderTVs[i].setTextColor(Color.parseColor("#520F3D"));
            reminderTVs[i].setTextSize(30);
            reminderTVs[i].setPadding(15, 15, 0, 0);

            moveValueTVs[i].setTextColor(Color.parseColor("#520F3D"));
            pillValueTVs[i].setTextColor(Color.parseColor("#520F3D"));
            hydrateValueTVs[i].setTextColor(Color.parseColor("#520F3D"));
        }

        moveEveryTV.setTextColor(Color.parseColor("#520F3D"));
        moveStartTV.setTextColor(Color.parseColor("#520F3D"));
        moveStopTV.setTextColor(Color.parseColor("#520F3D"));
        pillEveryTV.setTextColor(Color.parseColor("#520F3D"));
        pillStartTV.setTextColor(Color.parseColor("#520F3D"));
        pillStopTV.setTextColor(Color.parseColor("#520F3D"));
        hydrateEveryTV.setTextColor(Color.parseColor("#520F3D"));
        hydrateStartTV.setTextColor(Color.parseColor("#520F3D"));
        hydrateStopTV.setTextColor(Color.parseColor("#520F3D"));

        // i indexes tabBgColor alongside the for-each over tabLL, so the two arrays must have the
        // same length.
        int i = 0;
        for (LinearLayout ll : tabLL)
            ll.setBackgroundColor(Color.parseColor(tabBgColor[i++]));
        for (TextView tv : tabTV) {
            tv.setTypeface(Common.fontl);
            tv.setTextSize(30);
            tv.setTextColor(Color.parseColor("#FFFFFF"));
        }
        Common.printToast("rootView getMeasuredHeight: " + rootView.getMeasuredHeight());
        Common.printToast("modeOffset: " + modeOffset);
        // The tab listeners set here are cleared during every slide and edit animation and
        // restored when it ends.
        setTabOnClickHdlr();
        for (LinearLayout ll : contentLL)
            ll.setBackgroundColor(Color.parseColor(reminderBgColor));
        // updateEdit must come before addIcon: it loads status from Common.mSetting, and addIcon
        // draws each cell from status.
        updateEdit();
        addIcon();
        setDoneBtnLLs();
        // The corners run clockwise from top-left: (-W, -H), (2W, -H), (2W, 2H) and (-W, 2H). A
        // translation from any of them puts a screen-sized panel fully off screen.
        xCorners[0] = -dm.widthPixels;
        yCorners[0] = -dm.heightPixels;
        xCorners[1] = dm.widthPixels * 2;
        yCorners[1] = -dm.heightPixels;
        xCorners[2] = dm.widthPixels * 2;
        yCorners[2] = dm.heightPixels * 2;
        xCorners[3] = -dm.widthPixels;
        yCorners[3] = dm.heightPixels * 2;

        // All edit panels start invisible. highLightEditView shows one when a reminder is switched
        // on.
        hideAllEditView();

        // the view is measured only after layout, so sizes are taken later
        h.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              adjustBarHeight();
                              // The width times 4 over 4.0f is the width as a float, so modeOffset
                              // is width over height. For a 1080 by 1920 root view it is 0.5625.
                              // reminderOffset is read after adjustBarHeight has set the reminder
                              // row to 360, so it is 360 / 1920 = 0.1875.
                              modeOffset = rootView.getMeasuredWidth() * 4 / 4.0f / rootView.getMeasuredHeight();
                              reminderOffset = heightRowChild[REMINDER - 1] / (float) rootView.getMeasuredHeight();
                          }
                      }
                , 1000);
        // With notification current, a first tap on the mode or reminder tab starts a slide, while
        // a tap on the notification tab does nothing.
        curItem = NOTIFICATION;
        // The value texts get their time-picker listeners once. They stay set across edits,
        // because clrAllBtnOnClickHdlr clears only the icon cells.
        setValuesHdlr();

        // These drawables replace the colours applied from tabBgColor above.
        tabLL[MODE - 1].setBackgroundResource(R.drawable.extra_title_bar1);
        tabLL[REMINDER - 1].setBackgroundResource(R.drawable.extra_title_bar2);
        tabLL[NOTIFICATION - 1].setBackgroundResource(R.drawable.extra_title_bar1);

        return rootView;
    }

    /**
     * With -1 it copies all three bit fields into Common.mSetting, derives hrm, it and alarmOn
     * from mode bits, then repacks the move reminder. With 0 it repacks only move, with 1 pill and
     * with 2 hydrate; any other value changes nothing. The reminder cases read HH:MM text from the
     * value views, so each must hold two digits, a colon and two digits, as updateEdit and the
     * time picker write them.
     */
    void updateSetting(int item) {
        long startHour, startMin, stopHour, stopMin, per;
        switch (item) {
            case -1: //for all items
                Common.mSetting.modeOn = status[ExtraFragment.MODE - 1];
                Common.mSetting.reminderOn = status[ExtraFragment.REMINDER - 1];
                Common.mSetting.notificationOn = status[ExtraFragment.NOTIFICATION - 1];

                Common.printToast("extra_it: " + Common.mSetting.modeOn + ":" + ble_mask[MODE - 1][8]);
                // The bit of mode cell 7 sets or clears the whole byte at bits 16 to 23 of hrm.
                // That mask is zero in the PR121 and PR155 tables, so the byte is then always
                // cleared.
                if ((Common.mSetting.modeOn & ble_mask[MODE - 1][7]) != 0)
                    Common.mSetting.hrm |= (0xff << 16);
                else
                    Common.mSetting.hrm &= ~(0xff << 16);
                // In the same way, the bit of mode cell 9 drives bits 24 to 31 of it. The mask of
                // cell 9 is nonzero only in the PR124 table.
                if ((Common.mSetting.modeOn & ble_mask[MODE - 1][9]) != 0)
                    Common.mSetting.it |= (0xff << 24);
                else
                    Common.mSetting.it &= ~(0xff << 24);
                // The bit of cell 6 sets alarmOn to -128 or 0. updateAlarm is called only when
                // that value changes, so a repeat call with the same bit does not call it again.
                if ((Common.mSetting.modeOn & ble_mask[MODE - 1][6]) != 0) {
                    if (Common.mSetting.alarmOn != -128) {
                        Common.mSetting.alarmOn = -128;
                        Common.mBLE.updateAlarm();
                    }
                } else {
                    if (Common.mSetting.alarmOn != 0) {
                        Common.mSetting.alarmOn = 0;
                        Common.mBLE.updateAlarm();
                    }
                }
                break;
            // Move has no packing of its own in the switch. The break leads to the move packing
            // after the switch.
            case 0: //for move
                break;
            case 1: //for pill
                // For the text 08:15, characters 0 to 1 give 8 and characters 3 to 4 give 15.
                startHour = Integer.valueOf(pillStartValueTV.getText().toString().substring(0, 2));
                startMin = Integer.valueOf(pillStartValueTV.getText().toString().substring(3, 5));
                stopHour = Integer.valueOf(pillStopValueTV.getText().toString().substring(0, 2));
                stopMin = Integer.valueOf(pillStopValueTV.getText().toString().substring(3, 5));
                // The interval text is turned into minutes, so 01:30 becomes 90.
                per = Integer.valueOf(pillEveryValueTV.getText().toString().substring(0, 2)) * 60 + Integer.valueOf(pillEveryValueTV.getText().toString().substring(3, 5));
                // Packs one reminder into a long. The interval in minutes is stored byte-swapped
                // in bits 0-15: its low byte goes to bits 8-15 and its high byte to bits 0-7. Stop
                // minute sits in bits 16-23, stop hour in 24-31, start minute in 32-39 and start
                // hour in 40-47. For example, every 01:30 (per = 90), start 08:15 and stop 20:45
                // gives 0x080F142D5A00. The shifts by 32 and 40 only keep their bits because startHour
                // and startMin are long; as int they would wrap. updateEdit reverses this layout, so
                // the two must change together.
                Common.mSetting.pill = (((per & 0xff) << 8) + ((per >> 8) & 0xff) + ((stopMin & 0xff) << 16) + ((stopHour & 0xff) << 24) + ((startMin & 0xff) << 32) + ((startHour & 0xff) << 40));
                return;
            // Same parsing and byte layout as pill, stored in hydrate.
            case 2: //for hydrate
                startHour = Integer.valueOf(hydrateStartValueTV.getText().toString().substring(0, 2));
                startMin = Integer.valueOf(hydrateStartValueTV.getText().toString().substring(3, 5));
                stopHour = Integer.valueOf(hydrateStopValueTV.getText().toString().substring(0, 2));
                stopMin = Integer.valueOf(hydrateStopValueTV.getText().toString().substring(3, 5));
                per = Integer.valueOf(hydrateEveryValueTV.getText().toString().substring(0, 2)) * 60 + Integer.valueOf(hydrateEveryValueTV.getText().toString().substring(3, 5));
                Common.mSetting.hydrate = (((per & 0xff) << 8) + ((per >> 8) & 0xff) + ((stopMin & 0xff) << 16) + ((stopHour & 0xff) << 24) + ((startMin & 0xff) << 32) + ((startHour & 0xff) << 40));
                return;
            default:
                return;
        }
        // the move reminder is refreshed for all items and for move
        Common.printToast("moveStartValueTV: " + moveStartValueTV.getText().toString());
        startHour = Integer.valueOf(moveStartValueTV.getText().toString().substring(0, 2));
        startMin = Integer.valueOf(moveStartValueTV.getText().toString().substring(3, 5));
        stopHour = Integer.valueOf(moveStopValueTV.getText().toString().substring(0, 2));
        stopMin = Integer.valueOf(moveStopValueTV.getText().toString().substring(3, 5));
        per = Integer.valueOf(moveEveryValueTV.getText().toString().substring(0, 2)) * 60 + Integer.valueOf(moveEveryValueTV.getText().toString().substring(3, 5));
        // Same byte layout as pill, stored in move.
        Common.mSetting.move = (((per & 0xff) << 8) + ((per >> 8) & 0xff) + ((stopMin & 0xff) << 16) + ((stopHour & 0xff) << 24) + ((startMin & 0xff) << 32) + ((startHour & 0xff) << 40));
    }

    /**
     * Reverses updateSetting's packing. The interval is rebuilt from the byte at bits 8 to 15 plus
     * the byte at bits 0 to 7 shifted up by 8, then split into hours and minutes. For
     * 0x080F142D5A00 this shows every 01:30, stop 20:45 and start 08:15. It returns early before
     * onCreateView has inflated the view, and it also reloads status from Common.mSetting.
     */
    void updateEdit() {
        if (rootView == null) return;
        long per;
        status[ExtraFragment.MODE - 1] = Common.mSetting.modeOn;
        status[ExtraFragment.REMINDER - 1] = Common.mSetting.reminderOn;
        status[ExtraFragment.NOTIFICATION - 1] = Common.mSetting.notificationOn;

        per = Common.mSetting.move;
        moveEveryValueTV.setText(String.format("%02d:%02d", ((per >> 8 & 0xff) + ((per & 0xff) << 8)) / 60, ((per >> 8 & 0xff) + ((per & 0xff) << 8)) % 60));
        moveStopValueTV.setText(String.format("%02d", ((per >> 24) & 0xff)) + ":" + String.format("%02d", ((per >> 16) & 0xff)));
        moveStartValueTV.setText(String.format("%02d", ((per >> 40) & 0xff)) + ":" + String.format("%02d", ((per >> 32) & 0xff)));

        per = Common.mSetting.pill;
        pillEveryValueTV.setText(String.format("%02d:%02d", ((per >> 8 & 0xff) + ((per & 0xff) << 8)) / 60, ((per >> 8 & 0xff) + ((per & 0xff) << 8)) % 60));
        pillStopValueTV.setText(String.format("%02d", ((per >> 24) & 0xff)) + ":" + String.format("%02d", ((per >> 16) & 0xff)));
        pillStartValueTV.setText(String.format("%02d", ((per >> 40) & 0xff)) + ":" + String.format("%02d", ((per >> 32) & 0xff)));

        per = Common.mSetting.hydrate;
        hydrateEveryValueTV.setText(String.format("%02d:%02d", ((per >> 8 & 0xff) + ((per & 0xff) << 8)) / 60, ((per >> 8 & 0xff) + ((per & 0xff) << 8)) % 60));
        hydrateStopValueTV.setText(String.format("%02d", ((per >> 24) & 0xff)) + ":" + String.format("%02d", ((per >> 16) & 0xff)));
        hydrateStartValueTV.setText(String.format("%02d", ((per >> 40) & 0xff)) + ":" + String.format("%02d", ((per >> 32) & 0xff)));
    }

    void dimOn() {
        dimmerLL.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the overlay's space in the layout while hiding it.
     */
    void dimOff() {
        dimmerLL.setVisibility(View.INVISIBLE);
    }

    /**
     * Done button i closes edit panel i, lights reminder i's cell, packs that reminder with
     * updateSetting(i), then calls updateReminder and saveSetting. Because of this order,
     * Common.mSetting holds the new times before either call runs. The reminder's status bit was
     * already set by the tap that opened the panel; the icon is drawn lit only here.
     */
    void setDoneBtnLLs() {
        for (int i = 0; i < 3; i++) {
            // fi is a final copy of the loop index, so each listener keeps its own reminder.
            final int fi = i;
            doneBtnLLs[i].setBackgroundColor(Color.parseColor(doneButtonColor));
            ((TextView) doneBtnLLs[i].getChildAt(0)).setTypeface(Common.fontl);
            final Resources res = Common.mActivity.getResources();
            doneBtnLLs[i].setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveOutEditView(fi);
                            reminderIVs[fi].setImageDrawable(res.getDrawable(onDrawable[REMINDER - 1][fi]));
                            reminderBgLLs[fi].setBackgroundColor(Color.parseColor(bgColor[REMINDER - 1][fi]));
                            updateSetting(fi);
                            Common.mBLE.updateReminder();
                            Common.saveSetting();
                        }
                    }
            );
        }
    }

    void hideAllEditView() {
        for (int i = 0; i < 3; i++)
            reminderEditLLs[i].setVisibility(View.INVISIBLE);
    }

    /**
     * Makes panel index the only visible one. An index outside 0 to 2 hides all three.
     */
    void highLightEditView(int index) {
        for (int i = 0; i < 3; i++) {
            if (i == index)
                reminderEditLLs[i].setVisibility(View.VISIBLE);
            else
                reminderEditLLs[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes icon listeners in all groups so that cells ignore taps while an edit view is open.
     * setAllBtnOnClickHdlr later installs the setBtnOnClickHdlr versions.
     */
    void clrAllBtnOnClickHdlr() {
        clrBtnOnClickHdlr(MODE - 1);
        clrBtnOnClickHdlr(REMINDER - 1);
        clrBtnOnClickHdlr(NOTIFICATION - 1);
    }

    void setAllBtnOnClickHdlr() {
        setBtnOnClickHdlr(MODE - 1);
        setBtnOnClickHdlr(REMINDER - 1);
        setBtnOnClickHdlr(NOTIFICATION - 1);
    }

    /**
     * Gives each of the nine value texts a listener that opens a 24-hour time picker seeded from
     * its HH:MM text and writes the chosen time back in the same form. Only the text changes; the
     * value reaches Common.mSetting when a done button calls updateSetting. An interval picked
     * this way is at most 23:59, which is 1439 minutes and fits in the 16 bits updateSetting packs
     * it into.
     */
    void setValuesHdlr() {
        for (TextView[] tvs : reminderValueTVs) {
            for (TextView tv : tvs) {

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        TextView tv = (TextView) v;
                        int hour = Integer.valueOf(tv.getText().toString().substring(0, 2));
                        int min = Integer.valueOf(tv.getText().toString().substring(3, 5));
                        showTimePickerDialog(hour, min, true, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                ((TextView) v).setText(String.format("%02d", hour & 0xff) + ":" + String.format("%02d", minute & 0xff));
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Opens edit panel index. It hides the notification tab's parent, dims the screen, shows only
     * that panel, and removes tab and icon listeners until moveOutEditView's animation ends. The
     * edit area flies in over 700 ms from an off-screen point and stays there through
     * setFillAfter.
     */
    public void moveInEditView(int index) {
        ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).setVisibility(View.GONE);

        dimOn();
        highLightEditView(index);
        clrTabOnClickHdlr();
        clrAllBtnOnClickHdlr();
        // (int) (Math.random() * 3) yields 0, 1 or 2, so x and y are each taken, independently,
        // from the first three corner entries.
        TranslateAnimation animation = new TranslateAnimation(xCorners[(int) (Math.random() * 3)], 0, yCorners[(int) (Math.random() * 3)], 0);
        animation.setInterpolator(new MoveInInterpolator());
        animation.setDuration(700);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        reminderEditLL.startAnimation(animation);
    }

    /**
     * Keeps panel index the only visible one while the edit area flies from its place to a random
     * off-screen point over 700 ms. The end handler then hides every panel and restores what
     * moveInEditView removed.
     */
    public void moveOutEditView(int index) {
        highLightEditView(index);
        TranslateAnimation animation = new TranslateAnimation(0, xCorners[(int) (Math.random() * 3)], 0, yCorners[(int) (Math.random() * 3)]);
        animation.setInterpolator(new MoveOutInterpolator());
        animation.setDuration(700);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The notification tab's parent shows again, and tabs and cells become clickable,
            // only once the view has left the screen.
            @Override
            public void onAnimationEnd(Animation animation) {
                hideAllEditView();
                ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).setVisibility(View.VISIBLE);
                setAllBtnOnClickHdlr();
                setTabOnClickHdlr();
                dimOff();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        reminderEditLL.startAnimation(animation);
    }

    /**
     * Rebuilds every panel's grid from scratch. For each group and each row already in the layout,
     * it removes the row's views and adds numRowChild cells, each an ImageView inside a
     * LinearLayout. updateBLEMask runs first, so mode cells are drawn and tapped against the
     * current device's table. Each icon's look comes from status (or from goalAlert for mode cell
     * 13), and its listener toggles the bit, updates Common.mSetting and Common.mBLE, saves, and
     * slides the panel forward.
     */
    void addIcon() {
        updateBLEMask();
        int group = 0;
        for (LinearLayout ll : contentLL) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) ll.getChildAt(i);
                linearLayout.removeAllViews();
                for (int j = 0; j < numRowChild[group]; j++) {
                    final LinearLayout nestedLL = new LinearLayout(Common.mActivity.getApplicationContext());
                    final ImageView child = new ImageView(Common.mActivity.getApplicationContext());
                    // For the reminder group (group 1), the index i * group + j reduces to i + j.
                    if (group == REMINDER - 1) {
                        reminderBgLLs[i * group + j] = nestedLL;
                        reminderIVs[i * group + j] = child;
                    }
                    // Final copies of the loop indexes, so the listener keeps this cell's row,
                    // column and group.
                    final int fi = i;
                    final int fj = j;
                    final int fgroup = group;
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position in the group's mask. The tables are indexed with it
                            // directly, so a cell past the mask's end (the off-only cells that
                            // close the last mode row) takes no tap.
                            int position = fi * numRowChild[fgroup] + fj;
                            if (position >= ble_mask[fgroup].length) return;

                            final Resources res = Common.mActivity.getResources();
                            // On a device that BLE.isValidOrientableDevice accepts, mode cell 13
                            // toggles its mask bit in goalAlert instead of the mode field and
                            // skips updateSetting.
                            if (fgroup == MODE - 1 && position == 13 && BLE.isValidOrientableDevice(Common.mPhoneSetting.deviceName)) {
                                if ((Common.mSetting.goalAlert & ble_mask[fgroup][position]) != 0x00) {
                                    child.setImageDrawable(res.getDrawable(offDrawable[fgroup][position]));
                                    nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                                    // XOR with all ones gives the mask's complement, so this
                                    // clears only that bit. For mask 8 the AND uses 0xFFFFFFF7.
                                    Common.mSetting.goalAlert &= ((0xffffffff) ^ (ble_mask[fgroup][position]));
                                } else {
                                    child.setImageDrawable(res.getDrawable(onDrawable[fgroup][position]));
                                    nestedLL.setBackgroundColor(Color.parseColor(bgColor[fgroup][position]));
                                    Common.mSetting.goalAlert |= ble_mask[fgroup][position];
                                }
                            } else {
                                // Flips the cell's bit. The cast back to short is needed because
                                // the XOR is computed as int; the largest mask, 4096, fits in a
                                // short.
                                status[fgroup] = (short) (status[fgroup] ^ ble_mask[fgroup][position]);
                                if (ble_mask[fgroup][position] != 0) {
                                    // When a reminder cell's bit becomes set, its edit view opens
                                    // instead of the icon being lit; the done button lights it
                                    // later.
                                    if ((status[fgroup] & ble_mask[fgroup][position]) == ble_mask[fgroup][position]) {
                                        if (fgroup != REMINDER - 1) {
                                            child.setImageDrawable(res.getDrawable(onDrawable[fgroup][position]));
                                            nestedLL.setBackgroundColor(Color.parseColor(bgColor[fgroup][position]));
                                        } else {
                                            moveInEditView(position);
                                        }
                                    } else {
                                        child.setImageDrawable(res.getDrawable(offDrawable[fgroup][position]));
                                        nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                                    }
                                } else {
                                    child.setImageDrawable(res.getDrawable(offDrawable[fgroup][position]));
                                    nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                                }
                                // Copies all bit fields into Common.mSetting and repacks move. It
                                // runs after the toggle, so the new bit is included.
                                updateSetting(-1);
                            }
                            // Mode cell 13 calls updatePedometer on orientable devices and nothing
                            // on others. Every other mode cell calls updateMode.
                            if (fgroup == MODE - 1) {
                                if(position == 13) {
                                    if (BLE.isValidOrientableDevice(Common.mPhoneSetting.deviceName)) {
                                        Common.printToast("special handle for screen rotation");
                                        Common.mBLE.updatePedometer();//for screen rotation
                                    }
                                } else {
                                    Common.mBLE.updateMode();
                                }
                            } else if (fgroup == NOTIFICATION - 1) {
                                // On API 23 and later, taps on notification positions 1 (row 0,
                                // column 1) and 3 (row 1, column 0) check READ_PHONE_STATE. If it
                                // is not granted, a dialog is shown, and dismissing it opens the
                                // app details screen in system settings for the package in the
                                // URI. The toggle and the calls below go ahead either way.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if ((fi == 1 && fj == 0) || (fi == 0 && fj == 1)) {
                                        if (Common.mActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(Common.mActivity);
                                            settingsBuilder.setTitle("App Permission for Reading Phone Status");
                                            settingsBuilder.setMessage("Please enable the Phone option under Permissions");
                                            settingsBuilder.setPositiveButton(android.R.string.ok, null);
                                            settingsBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface settingsDialog) {
                                                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.brinezo.usaproactive2"));
                                                    Common.mActivity.startActivity(settingsIntent);
                                                }
                                            });
                                            settingsBuilder.show();
                                        }
                                    }
                                }
                                Common.mBLE.updateNotificationEnabled();
                                // The message is 4 followed by the position's notification_ble
                                // byte; for position 3 that is {4, 4}.
                                byte[] noti = new byte[2];
                                noti[0] = 4;
                                noti[1] = notification_ble[position];
                                Common.mBLE.writeNotification(noti);
                            } else if (fgroup == REMINDER - 1) //mov, medica, hydr
                                Common.mBLE.updateReminder();
                            Common.saveSetting();
                            // Posting the group's slide means a tap inside a panel also brings
                            // that panel forward. If the panel is already current, nothing moves.
                            h.post(slide[fgroup]);
                        }
                    });
                    // Mode cells get the smaller paddingMode.
                    if (group != 0)
                        child.setPadding(padding, padding, padding, padding);
                    else
                        child.setPadding(paddingMode, paddingMode, paddingMode, paddingMode);

                    // position is recomputed for drawing. Cells at or past the mask's length get
                    // only the off background and no image.
                    int position = i * numRowChild[group] + j;
                    final Resources res = Common.mActivity.getResources();
                    Common.printToast("addIcon, position:" + position);
                    if (i * numRowChild[group] + j < ble_mask[group].length) {
                        // On orientable devices, mode cell 13 is drawn from goalAlert. On other
                        // devices it gets only the off background and no image.
                        if (group == MODE - 1 && position == 13) {
                            if (BLE.isValidOrientableDevice(Common.mPhoneSetting.deviceName)) {
                                if (ble_mask[group][position] != 0 &&
                                        ((Common.mSetting.goalAlert & ble_mask[group][position]) == ble_mask[group][position]))
                                {
                                    child.setImageDrawable(res.getDrawable(onDrawable[group][position]));
                                    nestedLL.setBackgroundColor(Color.parseColor(bgColor[group][position]));
                                } else {
                                    child.setImageDrawable(res.getDrawable(offDrawable[group][position]));
                                    nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                                    if (ble_mask[group][position] == 0)
                                        child.setImageAlpha(30);
                                }
                            } else {
                                nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                            }
                        } else {
                            // A cell is lit only when its mask is nonzero and all of its bits are
                            // set in status. Zero-mask cells are drawn off at alpha 30 out of 255.
                            if (ble_mask[group][position] != 0 && (status[group] & ble_mask[group][position]) == ble_mask[group][position]) {
                                child.setImageDrawable(res.getDrawable(onDrawable[group][position]));
                                nestedLL.setBackgroundColor(Color.parseColor(bgColor[group][position]));
                            } else {
                                child.setImageDrawable(res.getDrawable(offDrawable[group][position]));
                                nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                                if (ble_mask[group][position] == 0)
                                    child.setImageAlpha(30);
                            }
                        }
                    }
                    else {
                        nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                    }
                    // The shared id lets clrBtnOnClickHdlr and setBtnOnClickHdlr find each cell's
                    // ImageView with findViewById.
                    child.setId(R.id.img);
                    // Height comes from heightRowChild, and the weight is 1 over cells per row
                    // (0.25 for mode). adjustBarHeight later swaps in params built from the
                    // measured heights.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            heightRowChild[group],
                            1.0f / numRowChild[group]);
                    nestedLL.setLayoutParams(params);
                    nestedLL.addView(child);

                    linearLayout.addView(nestedLL);
                }
            }
            group++;
        }
    }

    /**
     * Removes the icon listeners of one group by walking the grid addIcon built. Each row must
     * still hold numRowChild cells, each with its R.id.img child.
     */
    void clrBtnOnClickHdlr(int group) {
        LinearLayout ll = contentLL[group];
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) ll.getChildAt(i);
            for (int j = 0; j < numRowChild[group]; j++) {
                final LinearLayout nestedLL = (LinearLayout) linearLayout.getChildAt(j);
                ImageView child = (ImageView) nestedLL.findViewById(R.id.img);
                child.setOnClickListener(null);
            }
        }
    }

    /**
     * These listeners replace the ones from addIcon after an edit view closes. Like addIcon's, they
     * keep mode cell 13 in goalAlert on orientable devices; they send updateReminder for the
     * reminder group.
     */
    void setBtnOnClickHdlr(final int group) {
        LinearLayout ll = contentLL[group];
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) ll.getChildAt(i);
            for (int j = 0; j < numRowChild[group]; j++) {
                final LinearLayout nestedLL = (LinearLayout) linearLayout.getChildAt(j);
                final ImageView child = (ImageView) nestedLL.findViewById(R.id.img);
                final int fi = i;
                final int fj = j;
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = fi * numRowChild[group] + fj; //pos
                        // As in addIcon, cells past the mask's end take no tap.
                        if (position >= ble_mask[group].length) return;
                        Resources res = Common.mActivity.getResources();
                        // Screen rotation: goalAlert's bit and a pedometer update, as in addIcon.
                        if (group == MODE - 1 && position == 13 && BLE.isValidOrientableDevice(Common.mPhoneSetting.deviceName)) {
                            if ((Common.mSetting.goalAlert & ble_mask[group][position]) != 0x00) {
                                child.setImageDrawable(res.getDrawable(offDrawable[group][position]));
                                nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                                Common.mSetting.goalAlert &= ((0xffffffff) ^ (ble_mask[group][position]));
                            } else {
                                child.setImageDrawable(res.getDrawable(onDrawable[group][position]));
                                nestedLL.setBackgroundColor(Color.parseColor(bgColor[group][position]));
                                Common.mSetting.goalAlert |= ble_mask[group][position];
                            }
                            // On this path the pedometer update is sent, and the method returns
                            // before updateSetting and the group dispatch below.
                            Common.mBLE.updatePedometer();
                            Common.saveSetting();
                            h.post(slide[group]);
                            return;
                        }
                        // The same toggle as in addIcon: the bit is XORed, then the cell is lit,
                        // its edit view is opened, or it is shown off.
                        status[group] = (short) (status[group] ^ ble_mask[group][position]);
                        if (ble_mask[group][position] != 0) {
                            if ((status[group] & ble_mask[group][position]) == ble_mask[group][position]) {
                                if (group != REMINDER - 1) {
                                    child.setImageDrawable(res.getDrawable(onDrawable[group][position]));
                                    nestedLL.setBackgroundColor(Color.parseColor(bgColor[group][position]));
                                } else {
                                    moveInEditView(position);
                                }
                            } else {
                                child.setImageDrawable(res.getDrawable(offDrawable[group][position]));
                                nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                            }
                        } else {
                            child.setImageDrawable(res.getDrawable(offDrawable[group][position]));
                            nestedLL.setBackgroundColor(Color.parseColor(itemOffBgColor));
                        }
                        h.post(slide[group]);
                        // Runs after the toggle, so Common.mSetting has the new bit before the
                        // Common.mBLE calls below.
                        updateSetting(-1);
                        // Any mode tap that reaches this point calls updateMode, since cell 13 on
                        // orientable devices has already returned.
                        if (group == MODE - 1) {
                            Common.mBLE.updateMode();
                        }
                        else if (group == NOTIFICATION - 1) {
                            // The same READ_PHONE_STATE check as in addIcon, for notification
                            // positions 1 and 3.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if ((fi == 1 && fj == 0) || (fi == 0 && fj == 1)) {
                                    if (Common.mActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(Common.mActivity);
                                        settingsBuilder.setTitle("App Permission for Reading Phone Status");
                                        settingsBuilder.setMessage("Please enable the Phone option under Permissions");
                                        settingsBuilder.setPositiveButton(android.R.string.ok, null);
                                        settingsBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface settingsDialog) {
                                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.brinezo.usaproactive2"));
                                                Common.mActivity.startActivity(settingsIntent);
                                            }
                                        });
                                        settingsBuilder.show();
                                    }
                                }
                            }
                            Common.mBLE.updateNotificationEnabled();
                            byte[] noti = new byte[2];
                            noti[0] = 4;
                            noti[1] = notification_ble[position];
                            Common.mBLE.writeNotification(noti);
                        } else
                            Common.mBLE.updateReminder();
                        Common.saveSetting();
                        h.post(slide[group]);
                    }
                });
            }
        }
    }

    /**
     * Each move method calls this at its start so a tab tap cannot start a second slide
     * mid-animation. setTabOnClickHdlr restores the listeners when the animation ends.
     */
    void clrTabOnClickHdlr() {
        for (LinearLayout ll : tabLL) {
            ll.setOnClickListener(null);
        }
    }

    /**
     * Each tab brings its own panel forward through its slideFor method, which does nothing if
     * that panel is already current.
     */
    void setTabOnClickHdlr() {
        tabLL[MODE - 1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideForMode();
            }
        });

        tabLL[REMINDER - 1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideForReminder();
            }
        });

        tabLL[NOTIFICATION - 1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideForNotification();
            }
        });
    }

    /**
     * Resizes tabs, spacers and cells from the measured root view. The bar height is a third of
     * what remains of the height after a square of the width, and at least 7% of the height. A
     * 1080 by 1920 view gives (1920 - 1080) / 3 = 280, about 14.6%. A 1080 by 1200 view gives 40,
     * which is under 7%, so 84 is used. Mode cells become width / 4 high, and the other cells
     * (height - 3 bars) / 3, which is 360 in the first case.
     */
    void adjustBarHeight() {
        float barHeight = (rootView.getMeasuredHeight() - rootView.getMeasuredWidth()) / 3.f;
        Common.printToast("BH: " + barHeight / rootView.getMeasuredHeight());
        if (barHeight / rootView.getMeasuredHeight() < 0.07)
            barHeight = rootView.getMeasuredHeight() * 0.07f;
        heightRowChild[0] = rootView.getMeasuredWidth() / numRowChild[0];
        heightRowChild[1] = (int) ((rootView.getMeasuredHeight() - barHeight * 3) / 3);
        heightRowChild[2] = (int) ((rootView.getMeasuredHeight() - barHeight * 3) / 3);
        int group = 0;
        for (LinearLayout ll : contentLL) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) ll.getChildAt(i);
                for (int j = 0; j < numRowChild[group]; j++) {
                    final LinearLayout nestedLL = (LinearLayout) linearLayout.getChildAt(j);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            heightRowChild[group],
                            1.0f / numRowChild[group]);
                    nestedLL.setLayoutParams(params);
                }
            }
            group++;
        }
        // The extra pixel is added after the cell heights are set, so it affects only the weights
        // below.
        barHeight += 1;
        // The weights are fractions of the root height: one bar for the mode and reminder tabs and
        // the reminder spacer, two bars for the notification and edit spacers, and 1 - 3 bars /
        // height for the third child of the notification spacer's parent. With 281 / 1920, one bar
        // is about 0.146.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                barHeight / rootView.getMeasuredHeight());
        tabLL[MODE - 1].setLayoutParams(barParams);
        remiBlankLL.setLayoutParams(barParams);
        tabLL[REMINDER - 1].setLayoutParams(barParams);
        LinearLayout.LayoutParams doubleBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                2 * barHeight / rootView.getMeasuredHeight());
        notiBlankLL.setLayoutParams(doubleBarParams);
        remiEditBlankLL.setLayoutParams(doubleBarParams);
        LinearLayout.LayoutParams notificationBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                barHeight / rootView.getMeasuredHeight());
        tabLL[NOTIFICATION - 1].setLayoutParams(notificationBarParams);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1 - barHeight * 3 / rootView.getMeasuredHeight());
        ((LinearLayout) ((LinearLayout) notiBlankLL.getParent()).getChildAt(2)).setLayoutParams(contentParams);
        rootView.invalidate();
    }

    /**
     * Builds a time picker on Common.mActivity with the given start time and clock mode, shows it,
     * and returns it.
     */
    private static TimePickerDialog showTimePickerDialog(int hour, int minute,
                                                         boolean is24Hour, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        TimePickerDialog dialog = new TimePickerDialog(Common.mActivity, onTimeSetListener,
                hour, minute, is24Hour);
        dialog.show();
        return dialog;
    }

    /**
     * Brings mode forward by moving both other panels DOWN. Notification moves down by modeOffset
     * from UP, or by the remaining modeOffset - reminderOffset from MIDDLE. Reminder moves down by
     * modeOffset from UP. With 0.5625 and 0.1875, the MIDDLE case moves 0.375 of the height.
     * Nothing happens when mode is already current.
     */
    void slideForMode() {
        if (curItem != MODE) {
            curItem = MODE;
            if (notificationPos == UP) {
                moveDownNotification(modeOffset);
                notificationPos = DOWN;
            } else if (notificationPos == MIDDLE) {
                moveDownNotification(modeOffset - reminderOffset);
                notificationPos = DOWN;
            }
            if (reminderPos == UP) {
                moveDownReminder(modeOffset);
                reminderPos = DOWN;
            }
        }
    }

    /**
     * Brings reminder forward. Notification goes to MIDDLE, moving down reminderOffset from UP or
     * up modeOffset - reminderOffset from DOWN. Reminder goes back UP from DOWN by modeOffset.
     * Each move mirrors one in slideForMode, so a panel's recorded position always matches the
     * distance it has travelled.
     */
    void slideForReminder() {
        if (curItem != REMINDER) {
            curItem = REMINDER;
            if (notificationPos == UP) {
                moveDownNotification(reminderOffset);
                notificationPos = MIDDLE;
            } else if (notificationPos == DOWN) {
                moveUpNotification(modeOffset - reminderOffset);
                notificationPos = MIDDLE;
            }
            if (reminderPos == DOWN) {
                moveUpReminder(modeOffset);
                reminderPos = UP;
            }
        }
    }

    /**
     * Returns both panels to UP, each by the distance its current position lies below UP:
     * modeOffset from DOWN, or reminderOffset from MIDDLE.
     */
    void slideForNotification() {
        if (curItem != NOTIFICATION) {
            curItem = NOTIFICATION;
            if (reminderPos == DOWN) {
                moveUpReminder(modeOffset);
                reminderPos = UP;
            } else if (reminderPos == MIDDLE) {
                moveUpReminder(reminderOffset);
                reminderPos = UP;
            }
            if (notificationPos == DOWN) {
                moveUpNotification(modeOffset);
                notificationPos = UP;
            } else if (notificationPos == MIDDLE) {
                moveUpNotification(reminderOffset);
                notificationPos = UP;
            }
        }
    }

    void restoreNotiPos() {
    }

    void setMode(boolean arg) {
    }

    /**
     * Moves the reminder panel's parent up by offset times the root height. layout shifts its
     * bounds at once, and the animation then starts it that far below the new place. The panel
     * therefore appears to start where it was and settles with OvershootInterpolator over 500 ms.
     * For offset 0.5625 and height 1920, the shift is 1080 pixels. Tab listeners stay off until
     * the animation ends.
     */
    public void moveUpReminder(float offset) {
        clrTabOnClickHdlr();
        TranslateAnimation animation = new TranslateAnimation(0, 0, rootView.getMeasuredHeight() * offset, 0);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(500);
        animation.setFillAfter(true);
        int top = ((LinearLayout) tabLL[REMINDER - 1].getParent()).getTop();
        int bottom = ((LinearLayout) tabLL[REMINDER - 1].getParent()).getBottom();
        int width = dm.widthPixels;
        int shift = (int) (rootView.getMeasuredHeight() * offset);
        ((LinearLayout) tabLL[REMINDER - 1].getParent()).layout(0, top - shift, width, bottom - shift);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Tabs become clickable again only after the panel has settled.
                setTabOnClickHdlr();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ((LinearLayout) tabLL[REMINDER - 1].getParent()).startAnimation(animation);
    }

    /**
     * Works like moveUpReminder, but on the notification panel's parent.
     */
    public void moveUpNotification(float offset) {
        clrTabOnClickHdlr();
        TranslateAnimation animation = new TranslateAnimation(0, 0, rootView.getMeasuredHeight() * offset, 0);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(500);
        animation.setFillAfter(true);
        int top = ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).getTop();
        int bottom = ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).getBottom();
        int width = dm.widthPixels;
        int shift = (int) (rootView.getMeasuredHeight() * offset);
        ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).layout(0, top - shift, width, bottom - shift);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setTabOnClickHdlr();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).startAnimation(animation);
    }

    /**
     * The mirror of moveUpReminder. The bounds move down by the shift, and the animation starts
     * the same distance above, at the old place.
     */
    public void moveDownReminder(float offset) {
        clrTabOnClickHdlr();
        TranslateAnimation animation = new TranslateAnimation(0, 0, -rootView.getMeasuredHeight() * offset, 0);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(500);
        animation.setFillAfter(true);
        int top = ((LinearLayout) tabLL[REMINDER - 1].getParent()).getTop();
        int bottom = ((LinearLayout) tabLL[REMINDER - 1].getParent()).getBottom();
        int width = dm.widthPixels;
        int shift = (int) (rootView.getMeasuredHeight() * offset);
        ((LinearLayout) tabLL[REMINDER - 1].getParent()).layout(0, top + shift, width, bottom + shift);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setTabOnClickHdlr();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ((LinearLayout) tabLL[REMINDER - 1].getParent()).startAnimation(animation);

    }

    /**
     * Works like moveDownReminder, but on the notification panel's parent.
     */
    public void moveDownNotification(float offset) {
        clrTabOnClickHdlr();
        TranslateAnimation animation = new TranslateAnimation(0, 0, -rootView.getMeasuredHeight() * offset, 0);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(500);
        animation.setFillAfter(true);
        int top = ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).getTop();
        int bottom = ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).getBottom();
        int width = dm.widthPixels;
        int shift = (int) (rootView.getMeasuredHeight() * offset);
        ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).layout(0, top + shift, width, bottom + shift);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setTabOnClickHdlr();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ((LinearLayout) tabLL[NOTIFICATION - 1].getParent()).startAnimation(animation);
    }

    /**
     * Refreshes the texts and rebuilds the grid from Common.mSetting, which also re-runs
     * updateBLEMask. It does nothing before the view exists.
     */
    public void updateGraphics() {
        if (rootView == null) return;
        updateEdit();
        addIcon();
        // addIcon rebuilds the grid, and the panel positions are reset to UP to match, with the
        // notification tab open as at creation.
        reminderPos = UP;
        notificationPos = UP;
        curItem = NOTIFICATION;
        rootView.invalidate();
    }

    /**
     * A cubic easing, f(t) = 2(t - 1)^3 + (t - 1)^2 + 1, with f(0) = 0 and f(1) = 1. It passes 1
     * before the end: at t = 2/3 it peaks at 1 + 1/27, about 1.037, then comes back. Slides
     * therefore go about 3.7% past their place before settling.
     */
    public static class OvershootInterpolator implements Interpolator { //tension = 1
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return 2 * t * t * t + t * 1 * t + 1.0f;
        }
    }
}
