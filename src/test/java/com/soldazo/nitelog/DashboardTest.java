/*
 * Robolectric tests of the dashboard's chart and tiles. Each test builds raw hourly records with
 * night and record into the records list, and openDashboard stores them under one serial with EU
 * preferences before launching, so records must be added before that call. Checks read bar heights
 * and colours from the chart's first data set, tile texts and the smiley's resource across day,
 * week, month and custom ranges, the arrows and date picker, a goal set in Goals and the sleep
 * start hour. The treatment test queries ResultsHelper directly, and one test draws the screen to
 * a PNG.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.soldazo.nitelog.dashboard.ConnectDevice;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.dashboard.ResultsHelper;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.goals.Goals;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.Z1Constant;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestBase {

    /**
     * Filled by night and record, and written to the database only by openDashboard or explicitly
     * in the treatment test.
     */
    private final LinkedList<GraphModel> records = new LinkedList<>();
    /**
     * Today's midnight, fixed once per test instance.
     */
    private final Calendar today = day(0);

    /** A night of up to three hourly records (sleep minutes, AH counts, pressure x10 per 10-minute slot). */
    private void night(Calendar day, int hours) {
        // Per hour: 60, 60 and 30 sleep minutes give 2.5 hours for a three-hour night and 2.0 for
        // two; AH counts 3, 0 and 2; highest pressures 90, 110 and 130.
        int[][] sleep = {{10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10}, {10, 10, 10, 0, 0, 0}};
        int[][] ah = {{1, 0, 2, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 1, 1, 0, 0, 0}};
        int[][] pressure = {{80, 82, 84, 86, 88, 90}, {100, 102, 104, 106, 108, 110}, {120, 125, 130, 0, 0, 0}};
        // More than three hours runs past the arrays and throws.
        for (int i = 0; i < hours; i++) {
            Calendar at = (Calendar) day.clone();
            // Hours 23, 24 and 25 rely on lenient Calendar to roll to 00:00 and 01:00 of the next
            // day.
            at.set(Calendar.HOUR_OF_DAY, 23 + i);
            record(Z1Constant.STAT_USAGE_BREATH, at, sleep[i]);
            record(Z1Constant.APNEA_HYPOPNEA, at, ah[i]);
            record(Z1Constant.STAT_PRESSURE, at, pressure[i]);
        }
    }

    /**
     * Same layout as the compliance records, with the minute at byte 12 as well; values above 127
     * become negative bytes.
     */
    private void record(int type, Calendar at, int... slots) {
        byte[] bytes = new byte[16];
        bytes[0] = (byte) type;
        bytes[1] = 16;
        for (int i = 0; i < slots.length; i++)
            bytes[2 + i] = (byte) slots[i];
        bytes[8] = (byte) (at.get(Calendar.MONTH) + 1);
        bytes[9] = (byte) at.get(Calendar.DAY_OF_MONTH);
        bytes[10] = (byte) (at.get(Calendar.YEAR) - 2000);
        bytes[11] = (byte) at.get(Calendar.HOUR_OF_DAY);
        bytes[12] = (byte) at.get(Calendar.MINUTE);
        records.add(new GraphModel(bytes, type, at.getTimeInMillis(), "SN000001"));
    }

    /**
     * Midnight of today shifted by offset days, negative for the past.
     */
    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, offset);
        return day;
    }

    private Activity openDashboard() {
        // Records added after this call never reach the database.
        LocalHelper.getInstance(App.getContext()).storeGraphData(records, "SN000001");
        prefs().saveData(App.getContext(), "country", "Central European Standard Time");
        prefs().savePreferenceBooleanData(App.getContext(), "is_eu_country", true);
        prefs().saveData(App.getContext(), "welcomeCheck", "true");
        Activity dashboard = launchApp();
        // Fails early if start-up led anywhere but the dashboard.
        assertEquals(Dashboard.class, dashboard.getClass());
        return dashboard;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The chart's bar heights, one per entry. */
    private static float[] bars(Activity dashboard) {
        IBarDataSet set = ((BarChart) dashboard.findViewById(R.id.chart1)).getData().getDataSetByIndex(0);
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = set.getEntryForIndex(i).getY();
        return values;
    }

    /**
     * Expected bars as pairs of index and tenths of an hour, zero elsewhere: hours(24, 7, 10, 9,
     * 5) puts 1.0 at 7 and 0.5 at 9. An odd count of arguments throws.
     */
    private static float[] hours(int size, int... indexAndValue) {
        float[] values = new float[size];
        for (int i = 0; i < indexAndValue.length; i += 2)
            values[indexAndValue[i]] = indexAndValue[i + 1] / 10f;
        return values;
    }

    /**
     * Identifies the smiley by the drawable resource it was created from.
     */
    private static int smiley(Activity dashboard) {
        return shadowOf(((ImageView) dashboard.findViewById(R.id.ivSleep)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dayViewShowsHourlySleepFromTheSleepStartHour() {
        night(today, 3);
        Activity dashboard = openDashboard();

        // sleep start 18 less the offset 3: the first bar is 3 PM, the record ending 23:00 is bar 7
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(today.getTime()), text(dashboard, R.id.tv_date));
        assertArrayEquals(hours(24, 7, 10, 8, 10, 9, 5), bars(dashboard), 1e-4f);
        // 60 + 60 + 30 minutes = 2.5 hours.
        assertEquals("2.5", text(dashboard, R.id.tvSleepData));
        // 2.5 hours gives the red smiley while no goal is stored.
        assertEquals(R.drawable.red_smile, smiley(dashboard));
    }

    @Test
    public void monthAndWeekViewsShowEachNightAndTheAverage() {
        Calendar sunday = (Calendar) today.clone();
        // Sunday of the current week as the Calendar's locale defines it; if today is that Sunday
        // the second night moves to Monday, so the nights land on different days.
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        Calendar other = (Calendar) sunday.clone();
        if (today.equals(sunday))
            other.add(Calendar.DATE, 1);
        night(today, 3);
        night(other, 2);
        Activity dashboard = openDashboard();

        click(dashboard, R.id.tv_month);
        float[] month = bars(dashboard);
        // One bar per day of the month, today's at day - 1.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), month.length);
        assertEquals(2.5f, month[today.get(Calendar.DAY_OF_MONTH) - 1], 1e-4f);

        click(dashboard, R.id.tv_week);
        // Week bars are indexed from Sunday = 0.
        int todayIndex = today.get(Calendar.DAY_OF_WEEK) - 1;
        int otherIndex = other.get(Calendar.DAY_OF_WEEK) - 1;
        assertArrayEquals(hours(7, todayIndex, 25, otherIndex, 20), bars(dashboard), 1e-4f);
        assertEquals(dashboard.getString(R.string.avg), text(dashboard, R.id.tvAvgSleepHour));
        // The week tile averages 2.5 + 2.0 = 4.5 hours over all seven days, about 0.6, formatted
        // in the default locale.
        assertEquals(String.format("%.1f", 4.5f / 7), text(dashboard, R.id.tvSleepData));

        // Tapping the sleep tile switches to the total, 4.5; moving with the arrow keeps the total
        // mode.
        click(dashboard, R.id.ll_sleep);
        assertEquals(dashboard.getString(R.string.total), text(dashboard, R.id.tvAvgSleepHour));
        assertEquals("4.5", text(dashboard, R.id.tvSleepData));
        click(dashboard, R.id.iv_increase);
        assertEquals(dashboard.getString(R.string.total), text(dashboard, R.id.tvAvgSleepHour));
    }

    @Test
    public void ahAndPressureTilesShowTheirValues() {
        night(today, 3);
        Activity dashboard = openDashboard();

        click(dashboard, R.id.ll_count);
        // AH bars at 7 and 9 hold 3 and 2 events; the empty middle hour stays zero.
        assertArrayEquals(hours(24, 7, 30, 9, 20), bars(dashboard), 1e-4f);
        assertEquals("5.0", text(dashboard, R.id.tvAhCount));
        // Index 2.0 = 5 events over 2.5 hours of sleep.
        assertEquals("2.0", text(dashboard, R.id.tvAhIndex));
        click(dashboard, R.id.ll_index);
        // The chosen tile is marked by its grey background; the index view shows the same hourly
        // counts.
        assertEquals(R.drawable.grey_rectangle, shadowOf(dashboard.findViewById(R.id.ll_index).getBackground()).getCreatedFromResId());
        assertArrayEquals(hours(24, 7, 30, 9, 20), bars(dashboard), 1e-4f);

        // each hour shows its highest slot; the tile the 95th percentile of the night's 15 slots
        click(dashboard, R.id.ll_pressure);
        assertArrayEquals(hours(24, 7, 90, 8, 110, 9, 130), bars(dashboard), 1e-4f);
        // Sorted, the 15 slots run from 80 to 130; 12.5 is the second highest, 125.
        assertEquals("12.5", text(dashboard, R.id.tvPressure));
    }

    @Test
    public void arrowsAndDatePickerMoveTheDay() {
        night(today, 3);
        night(day(-3), 2);
        Activity dashboard = openDashboard();

        click(dashboard, R.id.iv_decrease);
        // Yesterday holds no records, so every bar and the total are zero.
        assertArrayEquals(new float[24], bars(dashboard), 1e-4f);
        assertEquals("0.0", text(dashboard, R.id.tvSleepData));

        click(dashboard, R.id.iv_increase);
        assertEquals("2.5", text(dashboard, R.id.tvSleepData));

        click(dashboard, R.id.tv_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar target = day(-3);
        // Moves the picker to three days back.
        picker.getDatePicker().updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(target.getTime()), text(dashboard, R.id.tv_date));
        // That night had two full hours, at bars 7 and 8.
        assertArrayEquals(hours(24, 7, 10, 8, 10), bars(dashboard), 1e-4f);
    }

    @Test
    public void dayBarsTakeTheColourOfTheirOwnDay() {
        night(day(-1), 3);
        // Goal of 2.5 hours, which yesterday's night exactly meets.
        prefs().savePreferenceFloatData(App.getContext(), SharedPreferenceKey.SLEEP_HOURS_GOAL, 2.5f);
        Activity dashboard = openDashboard();
        // Read once while today's empty day is shown; the later check reads the same object after
        // the move.
        IBarDataSet set = ((BarChart) dashboard.findViewById(R.id.chart1)).getData().getDataSetByIndex(0);
        // With no sleep today, bar 7 is red.
        assertEquals(dashboard.getColor(R.color.sleep_red), set.getColor(7));

        click(dashboard, R.id.iv_decrease);
        assertEquals("2.5", text(dashboard, R.id.tvSleepData));
        assertEquals(R.drawable.green_smile, smiley(dashboard));
        // Reaching the goal turns both the smiley and bar 7 green.
        assertEquals(dashboard.getColor(R.color.sleep_green), set.getColor(7));
    }

    @Test
    public void customRangeFromTheCalendarShowsItsDays() throws Exception {
        night(day(-2), 2);
        night(today, 3);
        Activity dashboard = openDashboard();

        click(dashboard, R.id.tv_custom);
        Dialog popup = ShadowDialog.getLatestDialog();
        DateRangeCalendarView calendar = popup.findViewById(R.id.calendarDateRange);
        // Taps the start and end days in the range calendar, then submits.
        tapDay(calendar, day(-2));
        tapDay(calendar, today);
        popup.findViewById(R.id.tv_submit).performClick();
        idle(0);

        // Three bars for three days: 2.0 on the first, nothing on the middle one, 2.5 on today.
        assertArrayEquals(hours(3, 0, 20, 2, 25), bars(dashboard), 1e-4f);
        // (2.0 + 2.5) / 3 days = 1.5 average.
        assertEquals("1.5", text(dashboard, R.id.tvSleepData));
    }

    @Test
    public void goalChosenInGoalsChangesTheSleepSmiley() {
        night(today, 3);
        Activity dashboard = openDashboard();
        assertEquals(R.drawable.red_smile, smiley(dashboard));

        click(dashboard, R.id.llBottom);
        // Peeked, not consumed, so the same request can have Goals' result delivered back later.
        Intent request = shadowOf(dashboard).peekNextStartedActivity();
        Activity goals = next(dashboard);
        assertEquals(Goals.class, goals.getClass());
        click(goals, R.id.ll_sleep_hour);
        RecyclerView hours = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems);
        // The popup list gets no real layout here, so it is measured and laid out by hand before
        // its view holders exist.
        hours.measure(0, 0);
        hours.layout(0, 0, 400, 2000);
        // Position 1 is expected to be the 2-hour goal, as the dashboard shows 2.0 below.
        hours.findViewHolderForAdapterPosition(1).itemView.performClick();
        // This icon in Goals is expected to set the result carrying the new goal.
        click(goals, R.id.iv_bluetooth);

        // Delivers Goals' result code and intent to the dashboard as if Goals had returned.
        shadowOf(dashboard).receiveResult(request, shadowOf(goals).getResultCode(), shadowOf(goals).getResultIntent());
        assertEquals("2.0", text(dashboard, R.id.tvSleepHour));
        // 2.5 hours now meets the 2.0 goal.
        assertEquals(R.drawable.green_smile, smiley(dashboard));
    }

    @Test
    public void bluetoothIconOpensConnectDeviceWhenNotConnected() {
        Activity dashboard = openDashboard();
        click(dashboard, R.id.iv_bluetooth);
        // With no device connected, the icon leads to the device connection screen.
        assertEquals(ConnectDevice.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dayWindowFollowsTheSleepStartHour() {
        // With start hour 22 the window opens at 19:00, three hours earlier.
        App.setSleepStartHour(22);
        Calendar before = (Calendar) today.clone();
        before.set(Calendar.HOUR_OF_DAY, 18);
        before.set(Calendar.MINUTE, 30);
        // 18:30 today falls before the window and is left out.
        record(Z1Constant.STAT_USAGE_BREATH, before, 30, 0, 0, 0, 0, 0);
        Calendar first = (Calendar) before.clone();
        first.add(Calendar.HOUR_OF_DAY, 1);
        // 19:30 lands in the first bar: 10 minutes.
        record(Z1Constant.STAT_USAGE_BREATH, first, 10, 0, 0, 0, 0, 0);
        Calendar last = (Calendar) before.clone();
        last.add(Calendar.DATE, 1);
        // 18:30 the next day closes the window: 20 + 10 = 30 minutes in the last bar.
        record(Z1Constant.STAT_USAGE_BREATH, last, 20, 10, 0, 0, 0, 0);
        Activity dashboard = openDashboard();

        // the window runs from 19:00 to 19:00 the next day
        float[] bars = bars(dashboard);
        assertEquals(10 / 60f, bars[0], 1e-6f);
        assertEquals(30 / 60f, bars[23], 1e-6f);
        // 10 + 30 = 40 minutes, 0.67 hours, shown as 0.7.
        assertEquals("0.7", text(dashboard, R.id.tvSleepData));
        assertEquals("7 PM", ((BarChart) dashboard.findViewById(R.id.chart1)).getXAxis().getFormattedLabel(0));
    }

    @Test
    public void latestTreatmentRecordGivesTheSettings() {
        Calendar earlier = day(-5);
        // Older CPAP start five days back with pressure 100.
        record(Z1Constant.START_TREATMENT, earlier, 0, 0, 100, 0, 0, 0);
        // Raw record with no date bytes set, so its time comes only from the timestamp; 200 and
        // 180 overflow a signed byte, and the assertions expect them back unsigned.
        byte[] apap = {(byte) Z1Constant.START_TREATMENT, 16, 1, 2, (byte) 200, (byte) 180, 60, 0, 0, 0, 0, 0, 0, 0, 15, 45};
        records.add(new GraphModel(apap, Z1Constant.START_TREATMENT, day(-1).getTimeInMillis(), "SN000002"));
        // The earlier record and this one are stored together under SN000002.
        LocalHelper.getInstance(App.getContext()).storeGraphData(records, "SN000002");

        ResultsHelper results = ResultsHelper.getInstance();
        // A range of two days ago gives the APAP settings and this serial.
        results.getDataForDateRange(day(-2), day(-2));
        assertEquals(Settings.enumTreatmentType.eAPAP, results.getTreatmentType());
        assertEquals(Settings.enumBreathType.eZBreath3, results.getBreathType());
        assertEquals(200, results.getCPAPTreatmentPressure());
        assertEquals(180, results.getAPAPMaximumPressure());
        assertEquals(60, results.getAPAPMinimumPressure());
        assertEquals(15, results.getRampTime());
        assertEquals(45, results.getRampMinimumPressure());
        assertEquals("SN000002", ResultsHelper.getDeviceSerialNumber());

        // A range on the older record's day gives its CPAP settings instead.
        results.getDataForDateRange(day(-5), day(-5));
        assertEquals(Settings.enumTreatmentType.eCPAP, results.getTreatmentType());
        assertEquals(100, results.getCPAPTreatmentPressure());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h860dp")
    public void screenshotShowsTheBars() throws Exception {
        night(today, 3);
        Activity dashboard = openDashboard();
        View decor = dashboard.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Writes into a target directory, which must already exist or the stream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "dashboard.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BarChart chart = dashboard.findViewById(R.id.chart1);
        RectF bar = new RectF();
        // Bounds of bar 7 in chart coordinates, shifted by the chart's window position to index
        // the screenshot.
        chart.getBarBounds((BarEntry) chart.getData().getDataSetByIndex(0).getEntryForIndex(7), bar);
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // The bar's centre pixel must be the red of a night below goal.
        assertEquals(dashboard.getColor(R.color.sleep_red), bitmap.getPixel(at[0] + (int) bar.centerX(), at[1] + (int) bar.centerY()));
    }
}
