/*
 * Shows a dashboard of one night-log metric (sleep hours, pressure, or the AH series as a count or
 * an index) as a bar chart and summary tiles, for a day, a Sunday-based week, a month or a custom
 * range. Tab, arrow, picker and calendar-popup taps all go through handleOnClick, which sets the
 * per-view anchor calendars, the inclusive range calCustomFirstDate..calCustomLastDate and
 * dateList, then calls calculateForDateRange. That method has the shared ResultsHelper singleton
 * load the range, after which setData2 draws the chart, getSummaryResults copies the totals into
 * fields and showSummaryResults paints the tiles. The metric flags and the sleep goal text decide
 * what setData2 draws and how it colours it. Two local broadcast receivers keep the Bluetooth icon
 * current; onResume registers them and onPause unregisters them.
 */
package com.soldazo.nitelog.dashboard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.custom.DayAxisValueFormatter;
import com.soldazo.nitelog.custom.XYMarkerView;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.goals.Goals;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds on CommonBluetooth, which supplies the toolbar views (toolText, btn_scan, listBle,
 * ivMainIcon, ivBluetooth, ivMenuStart) and mBluetoothHelper used here.
 */
public class Dashboard extends CommonBluetooth implements View.OnClickListener, OnChartValueSelectedListener {
    private TextView tv_day, tvAhCount;
    private TextView tv_week;
    private TextView tv_month;
    private TextView tvDate;
    private ImageView iv_increase, iv_decrease;
    /**
     * Scratch string holding whichever date was formatted last; the handlers overwrite it freely.
     */
    String formattedDate = "";
    String formattedStartDate = "";
    private LinearLayout indexLay, countLay, pressureLay, sleepLay;
    private TextView changeText, tvPressure, tvAhIndex, tvSleepData;
    BarChart barchart;
    BarChart chartNoData;
    private TextView tvNextDate;
    /**
     * The active view. setData2 reads it for axis sizes and colouring, and the arrows and the date
     * picker read it to pick which anchor calendar to move.
     */
    enumViewType eViewType = enumViewType.eDAY;
    ImageView ivSleep, ivAhIndex;
    ProgressDialog barProgressDialog;
    /**
     * The four metric flags are only set together, with exactly one true, so only one metric
     * drives the chart at a time. isSleepHourAvgTotal decides whether the sleep tile shows the
     * average or the total.
     */
    boolean isPressure = false, isAHCount = false, isAHIndex = false, isSleepHour = false, isSleepHourAvgTotal = true;

    /**
     * The "dd-MMM-yyyy" pattern is relied on by the month handler, which splits the formatted text
     * on '-'.
     */
    SimpleDateFormat df;
    SimpleDateFormat dfMM;

    SimpleDateFormat dayOfViewFormat;
    /**
     * Shared working calendar that the month handler reuses to step through the days of a month.
     */
    Calendar c;
    Context context;
    LinearLayout llBottom;
    private TextView tvSleepHour;
    private LocalHelper localHelper;

    private SQLiteDatabase database;

    PreferenceFile preferenceFile;

    int mYear = 0;
    int mMonth = 0;
    int mDay = 0;
    /**
     * Number of days in the month currently shown, set by the month handler.
     */
    int maxDay = 0;
    /**
     * Dates of the loaded range. They become the x-axis labels, and in week, month and custom
     * views their count is the x-axis maximum. The month handler appends to this list in place, so
     * it must be cleared first.
     */
    List<Date> dateList = new ArrayList<>();
    private TextView tvAvgAhPerHour;
    private TextView tvAvgSleepHour;

    double sleepHourVal = 0.0;

    private Dialog disconnectDialog;
    private TextView tvAvgPressure;
    private TextView tv_custom;
    /**
     * calCustomFirstDate and calCustomLastDate hold the inclusive range last loaded. The three
     * calDate*View calendars hold each view's own anchor, so switching views can carry the shown
     * date across.
     */
    Calendar calCustomLastDate = Calendar.getInstance();
    Calendar calCustomFirstDate = Calendar.getInstance();
    Calendar calDateMonthView = Calendar.getInstance();
    Calendar calDateDayView = Calendar.getInstance();
    Calendar calDateWeekView = Calendar.getInstance();

    /**
     * Snapshot of ResultsHelper's figures for the loaded range, filled by getSummaryResults and
     * painted by showSummaryResults.
     */
    float sleepAvg = 0;
    float sleepTotal = 0;
    float pressureAvg = 0;
    float ahCountAvg = 0;
    float ahCountTotal = 0;

    boolean doubleBackToExitPressedOnce = false;

    List<BluetoothDevice> list = new ArrayList<>();

    /**
     * AH thresholds shared by the chart and the tile. A value below 5 is green, below 15 is
     * yellow, and anything else is red; for example, 7.3 is yellow and 15.0 is red.
     */
    int ahiThresh1 = 5;
    int ahiThresh2 = 15;
    ResultsHelper resultsHelper = ResultsHelper.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress dialog is built before initialize because initialize shows it, and the load
        // it starts ends in showSummaryResults, which dismisses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        context = this;
        preferenceFile = PreferenceFile.getInstance();
        localHelper = new LocalHelper(this, database);

        barProgressDialog = new ProgressDialog(context);
        barProgressDialog.setMessage(getString(R.string.loader_please_wait));

        initialize();

        // The toolbar views come from CommonBluetooth and are only restyled here, after the layout
        // and views are set up.
        setToolbarData();
    }

    @Override
    protected void onResume() {
        // Runs again on every return to the screen, so the goal, the chart and the tiles are
        // rebuilt from whatever ResultsHelper last loaded.
        super.onResume();

        // A stored goal of -1 means none is set yet. The default of 6 hours is then stored, so
        // later reads find a real value.
        if (preferenceFile.getPreferenceFloatData(context, SharedPreferenceKey.SLEEP_HOURS_GOAL) == -1) {
            sleepHourVal = 6;
            preferenceFile.savePreferenceFloatData(context, SharedPreferenceKey.SLEEP_HOURS_GOAL, (float) sleepHourVal);
            // tvSleepHour's text (for example "6.0") is what setData2 and showSummaryResults parse
            // as the goal, so it must be set before setData2 runs below.
            tvSleepHour.setText("" + sleepHourVal);
        } else {
            sleepHourVal = preferenceFile.getPreferenceFloatData(context, SharedPreferenceKey.SLEEP_HOURS_GOAL);
            tvSleepHour.setText("" + sleepHourVal);
        }

        setData2();
        getSummaryResults();
        showSummaryResults();

        // Both registrations are undone in onPause, so broadcasts are only handled while the
        // screen is in front.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(bleConnectDisconnectReceiver, new IntentFilter(CommonBluetooth.bleStatusBroadcastIntent));

        LocalBroadcastManager.getInstance(this).registerReceiver(events_reviver,
                new IntentFilter("events"));

        // Broadcasts sent while paused were missed, so the icon is set from the helper's current
        // connection state.
        if (mBluetoothHelper.isConnected())
            ivBluetooth.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.bluetooth));
        else
            ivBluetooth.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_bluetooth_not_connected));
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(events_reviver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleConnectDisconnectReceiver);
    }

    /**
     * Binds the views, anchors the day view at now, selects sleep as the metric and then triggers
     * the day tab to load today's data.
     */
    private void initialize() {

        tv_day = (TextView) findViewById(R.id.tv_day);
        tvAhCount = (TextView) findViewById(R.id.tvAhCount);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_month = (TextView) findViewById(R.id.tv_month);
        tvDate = (TextView) findViewById(R.id.tv_date);
        iv_increase = (ImageView) findViewById(R.id.iv_increase);
        iv_decrease = (ImageView) findViewById(R.id.iv_decrease);
        indexLay = (LinearLayout) findViewById(R.id.ll_index);
        countLay = (LinearLayout) findViewById(R.id.ll_count);
        pressureLay = (LinearLayout) findViewById(R.id.ll_pressure);
        sleepLay = (LinearLayout) findViewById(R.id.ll_sleep);
        changeText = (TextView) findViewById(R.id.tv_change_text);
        tvPressure = (TextView) findViewById(R.id.tvPressure);
        tvAhIndex = (TextView) findViewById(R.id.tvAhIndex);
        tvSleepData = (TextView) findViewById(R.id.tvSleepData);
        barchart = (BarChart) findViewById(R.id.chart1);
        chartNoData = (BarChart) findViewById(R.id.chartNoData);
        tvNextDate = (TextView) findViewById(R.id.tv_next_date);
        ivSleep = (ImageView) findViewById(R.id.ivSleep);
        ivAhIndex = (ImageView) findViewById(R.id.ivAhIndex);
        llBottom = (LinearLayout) findViewById(R.id.llBottom);
        tv_custom = (TextView) findViewById(R.id.tv_custom);
        tvSleepHour = (TextView) findViewById(R.id.tvSleepHour);
        tvAvgAhPerHour = (TextView) findViewById(R.id.tvAvgAhPerHour);
        tvAvgSleepHour = (TextView) findViewById(R.id.tvAvgSleepHour);
        tvAvgPressure = (TextView) findViewById(R.id.tvAvgPressure);

        c = Calendar.getInstance();
        df = new SimpleDateFormat("dd-MMM-yyyy");
        dfMM = new SimpleDateFormat("MM-dd-yyyy");
        dayOfViewFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
        formattedDate = df.format(c.getTime());
        tvDate.setText(formattedDate);
        // setting calDateDayView to currentDate
        calDateDayView.setTime(c.getTime());

        clickListeners();

        eViewType = enumViewType.eDAY;
        // Dismissed by showSummaryResults at the end of the load that handleOnClick starts below.
        barProgressDialog.show();
        isPressure = false;
        isAHCount = false;
        isAHIndex = false;
        // The flags are set directly rather than through setSelectedFlag, which would call
        // setData2 before any range has been loaded.
        isSleepHour = true;
        setLayoutBackgrounds(sleepLay, pressureLay, indexLay, countLay);

        // fetching the data when page load
        handleOnClick(R.id.tv_day);


    }

    /**
     * The first press only arms the exit and shows a toast. A second press within 2000 ms finishes
     * the screen, and the delayed runnable disarms it after that time.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.click_back_to_exit), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private void setToolbarData() {
        toolText.setText(getString(R.string.dashboard));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.dashboard));
        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
    }

    /**
     * Every tap is routed to onClick and from there to handleOnClick, and a bar selection goes to
     * onValueSelected.
     */
    private void clickListeners() {
        tv_day.setOnClickListener(this);
        tv_week.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        iv_increase.setOnClickListener(this);
        iv_decrease.setOnClickListener(this);
        sleepLay.setOnClickListener(this);
        pressureLay.setOnClickListener(this);
        countLay.setOnClickListener(this);
        indexLay.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        llBottom.setOnClickListener(this);
        tv_custom.setOnClickListener(this);
        ivBluetooth.setOnClickListener(this);
        barchart.setOnChartValueSelectedListener(this);
    }

    /**
     * The first argument is shown as the selected tab (red with white text), and the other three
     * are reset to white with grey text. Callers put the tapped tab first.
     */
    private void setBackgrounds(TextView t1, TextView t2, TextView t3, TextView t4) {
        t1.setBackgroundResource(R.color.red);
        t1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        t2.setBackgroundResource(R.color.white);
        t2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_grey));
        t3.setBackgroundResource(R.color.white);
        t3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_grey));
        t4.setBackgroundResource(R.color.white);
        t4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_grey));
    }

    /**
     * The first layout gets the grey highlight and the other three become transparent. Callers
     * pass the chosen metric tile first.
     */
    private void setLayoutBackgrounds(LinearLayout l1, LinearLayout l2, LinearLayout l3, LinearLayout l4) {
        l1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.grey_rectangle));
        l2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.transparent_rectangle));
        l3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.transparent_rectangle));
        l4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.transparent_rectangle));
    }

    /**
     * Only copies values. They reflect whatever range ResultsHelper loaded last, and the tiles
     * stay unchanged until showSummaryResults runs.
     */
    private void getSummaryResults() {
        sleepAvg = resultsHelper.getSleepAverage();
        sleepTotal = resultsHelper.getSleepTotal();
        pressureAvg = resultsHelper.getPressureAverage();
        ahCountAvg = resultsHelper.getAHI();
        ahCountTotal = resultsHelper.getAHCount();
    }

    /**
     * Rebuilds the chart from ResultsHelper for the current view, dateList and metric flag. It
     * reuses the existing data set when there is one, and it resets the scroll and zoom on every
     * call.
     */
    private void setData2() {

        barchart.setDrawBarShadow(false);
        barchart.setDrawValueAboveBar(false);

        barchart.getDescription().setEnabled(false);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        barchart.setMaxVisibleValueCount(60);

        barchart.setPinchZoom(true);

        barchart.animateY(500);

        barchart.setDrawGridBackground(false);

        ArrayList<String> sDateList = new ArrayList<>();

        for (Date item : dateList) {
            sDateList.add(df.format(item.getTime()));
        }

        // Hour at which the day axis starts, wrapped into 0..23. For example, a start hour of 1
        // with an offset of 3 gives -2, which becomes 22.
        int graphStartTime = (int) (App.getSleepStartHour() - resultsHelper.getSleepStartOffset());
        if (graphStartTime < 0)
            graphStartTime += 24;


        ValueFormatter xAxisFormatter = new DayAxisValueFormatter(barchart, eViewType.getValue(),
                graphStartTime,
                sDateList, dateList);

        XAxis xAxis = barchart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);

        // Setting the maximum value on the X-axis
        switch (eViewType) {
            case eDAY:
                xAxis.setAxisMaximum(24);
                break;
            case eWEEK:
                xAxis.setAxisMaximum(7);
                break;
            case eMONTH:
            case eCUSTOM:
                xAxis.setAxisMaximum(dateList.size());
                break;
        }
        xAxis.setGranularity(1f); // only intervals of 1
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = barchart.getAxisLeft();
        leftAxis.setLabelCount(8, true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f); // this replaces setStartAtZero(true)

        YAxis rightAxis = barchart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setEnabled(false);

        // this replaces setStartAtZero(true)
        rightAxis.setLabelCount(8, false);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        // Setting the maximum height for the chart on Y-axis
        switch (eViewType) {
            case eDAY:
                xAxis.setAxisMaximum(24);
                if (isSleepHour)
                    leftAxis.setAxisMaximum(1.2f);
                else if (isPressure)
                    leftAxis.setAxisMaximum(22);
                else
                    leftAxis.resetAxisMaximum();
                break;

            case eWEEK:
            case eMONTH:
            case eCUSTOM:
                xAxis.setAxisMaximum(dateList.size());
                if (isSleepHour)
                    leftAxis.setAxisMaximum(24);
                else if (isPressure)
                    leftAxis.setAxisMaximum(22);
                else
                    leftAxis.resetAxisMaximum();
                break;
        }

        // The marker shares the axis formatter, so a tapped bar is labelled the same way as the
        // axis.
        XYMarkerView mv = new XYMarkerView(this, xAxisFormatter);
        mv.setChartView(barchart); // For bounds control
        barchart.setMarker(mv); // Set the marker to the chart

        ArrayList<BarEntry> barEntries = new ArrayList<>();

        // The goal is parsed from the tile text, so that text must be numeric or parseDouble
        // throws.
        double sleepThreshold = Double.parseDouble(tvSleepHour.getText().toString());

        ArrayList<PointF> graphPoints;

        // The AH count and AH index tiles show the same AH series, per hour or per hour of sleep.
        graphPoints = resultsHelper.getGraphData(eViewType, dateList, resultsHelper.getSleepStartOffset(), isSleepHour, isPressure, isAHCount || isAHIndex);

        // Each point's x becomes the bar's slot on the x axis and its y becomes the bar's height.
        for (PointF thisPoint : graphPoints) {
            BarEntry thisBarEntry = new BarEntry(thisPoint.x, thisPoint.y);
            barEntries.add(thisBarEntry);
        }

        // One colour per bar, in the same order as barEntries. Start and end colours are equal, so
        // each bar is flat rather than a gradient.
        List<GradientColor> gradientColors = new ArrayList<>();
        // Pressure bars are always blue. Sleep bars are red or green against the goal, and AH bars
        // follow the ahiThresh1/ahiThresh2 bands, so an AH bar of 4.9 is green, 5 is yellow and 15
        // is red.
        for (BarEntry barEntry : barEntries) {
            if (isPressure) {
                gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.pressure_blue), ContextCompat.getColor(this, R.color.pressure_blue)));
            } else if (isSleepHour) {

                if (eViewType == enumViewType.eDAY) {

                    // In day view every bar gets the same colour, set by the day's average
                    // sleep (as getGraphData just computed it) against the goal, not by the bar's
                    // own height.
                    if (resultsHelper.getSleepAverage() >= sleepThreshold)
                        gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.sleep_green), ContextCompat.getColor(this, R.color.sleep_green)));
                    else
                        gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.sleep_red), ContextCompat.getColor(this, R.color.sleep_red)));

                } else {

                    // Outside day view, each sleep bar is judged on its own height. With a goal of
                    // 6, a bar of 5.5 is red and a bar of 6.0 is green.
                    if (barEntry.getY() < sleepThreshold) {
                        gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.sleep_red), ContextCompat.getColor(this, R.color.sleep_red)));
                    } else {
                        gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.sleep_green), ContextCompat.getColor(this, R.color.sleep_green)));
                    }

                }
            } else {
                if (barEntry.getY() < ahiThresh1) {
                    gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.sleep_green), ContextCompat.getColor(this, R.color.sleep_green)));
                } else if (barEntry.getY() < ahiThresh2) {
                    gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.ah_yellow), ContextCompat.getColor(this, R.color.ah_yellow)));
                } else {
                    gradientColors.add(new GradientColor(ContextCompat.getColor(this, R.color.sleep_red), ContextCompat.getColor(this, R.color.sleep_red)));
                }
            }
        }

        // When the chart already holds a data set, its values and colours are replaced in place.
        // Both notify calls are needed so the data and the chart recompute their bounds.
        if (barchart.getData() != null &&
                barchart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barchart.getData().getDataSetByIndex(0);
            set1.setValues(barEntries);
            set1.setGradientColors(gradientColors);
            set1.setDrawValues(false);
            barchart.getData().notifyDataChanged();
            barchart.notifyDataSetChanged();

        } else {
            // First build: one unlabelled data set with its values hidden, wrapped in a new
            // BarData.
            BarDataSet set1;
            set1 = new BarDataSet(barEntries, "");
            set1.setDrawIcons(false);
            set1.setGradientColors(gradientColors);
            set1.setDrawValues(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            barchart.setData(data);

            // Only 8 x units are visible at a time, so a month or a long custom range scrolls
            // sideways.
            barchart.setVisibleXRangeMaximum(8);
            barchart.setVisibleXRangeMinimum(8);

        }

        if (eViewType == enumViewType.eMONTH || eViewType == enumViewType.eCUSTOM) {
            barchart.setVisibleXRangeMaximum(8);
            barchart.setVisibleXRangeMinimum(8);
        } else {
            barchart.setVisibleXRangeMaximum(8);
            barchart.setVisibleXRangeMinimum(8);
        }

        // Every rebuild starts scrolled to the first slot at normal zoom, whatever the previous
        // view was.
        barchart.moveViewToX(0f);
        barchart.resetZoom();
        barchart.invalidate();
    }

    /**
     * Inclusive at both ends. Calendar.compareTo compares full instants, so the time of day counts
     * as well as the date.
     */
    private boolean isDayInRange(Calendar checkDate, Calendar startDate, Calendar endDate) {
        return !(checkDate.compareTo(startDate) < 0 || checkDate.compareTo(endDate) > 0);
    }

    /**
     * True when the week's start date or its end date falls inside the month. The end date is the
     * week's last day-of-week, so a week starting late in the previous month and ending inside
     * this month still counts.
     */
    private boolean isWeekInMonth(Calendar weekStartDate, Calendar monthFirstDate) {
        Calendar weekEndDate = Calendar.getInstance();
        weekEndDate.setTime(weekStartDate.getTime());
        weekEndDate.set(Calendar.DAY_OF_WEEK, weekEndDate.getMaximum(Calendar.DAY_OF_WEEK));
        Calendar monthEndDate = Calendar.getInstance();
        monthEndDate.setTime(monthFirstDate.getTime());
        // The month end is the last day of monthFirstDate's month, taken with getActualMaximum so
        // that month lengths and leap years are handled.
        monthEndDate.set(Calendar.DAY_OF_MONTH, monthEndDate.getActualMaximum(Calendar.DAY_OF_MONTH));

        // condition added for checking second condition if the week start date is not in the month
        return !((weekStartDate.compareTo(monthFirstDate) < 0 || weekStartDate.compareTo(monthEndDate) > 0)
                && (weekEndDate.compareTo(monthFirstDate) < 0 || weekEndDate.compareTo(monthEndDate) > 0));
    }

    @Override
    public void onClick(View v) {
        // CommonBluetooth handles its own views first, then this screen's ids are dispatched. The
        // disconnect popup's buttons also arrive here.
        super.onClick(v);
        handleOnClick(v.getId());
    }

    /**
     * Central dispatcher. The arrows and the date picker call it again with a tab id after moving
     * an anchor, so that range set-up and loading stay in one place.
     */
    private void handleOnClick(int id) {
        switch (id) {
            case R.id.iv_bluetooth:
                // Opens ConnectDevice when no device is connected, and CurrentDevice otherwise.
                if (!mBluetoothHelper.isConnected()){
                    Intent intent = new Intent(context, ConnectDevice.class);
                    startActivity(intent);//open connect device
                } else {
                    Intent intent = new Intent(context, CurrentDevice.class);
                    startActivity(intent);//open current device
                }
                break;
            case R.id.tv_day:
                setBackgrounds(tv_day, tv_month, tv_week, tv_custom);
                tvNextDate.setVisibility(View.GONE);
                clearAllData();

                // setting if any one day is selected then changing calDateDayView date

                switch (eViewType) {
                    // Coming from week or month, the day anchor is kept when it lies inside the
                    // range just shown and otherwise jumps to that view's anchor. Coming from a
                    // custom range, the old day anchor is reused unchanged.
                    case eWEEK:
                        if (!isDayInRange(calDateDayView, calCustomFirstDate, calCustomLastDate))
                            calDateDayView.setTime(calDateWeekView.getTime());
                        break;
                    case eMONTH:
                        if (!isDayInRange(calDateDayView, calCustomFirstDate, calCustomLastDate))
                            calDateDayView.setTime(calDateMonthView.getTime());
                        break;
                }

                tvDate.setText(df.format(calDateDayView.getTime()));
                eViewType = enumViewType.eDAY;
                // A day range has equal first and last dates.
                calCustomFirstDate.setTime(calDateDayView.getTime());
                calCustomLastDate.setTime(calDateDayView.getTime());

                dateList = Alerts.getDates(calCustomFirstDate, calCustomLastDate);

                calculateForDateRange(calCustomFirstDate, calCustomLastDate);
                break;
            case R.id.tv_week:
                clearAllData();
                setBackgrounds(tv_week, tv_month, tv_day, tv_custom);

                // setting calDateWeekView according to the date type found

                switch (eViewType) {
                    // Coming from day, the week is the one containing the shown day. Coming from
                    // month, the previous week is kept if it overlaps the month, and otherwise the
                    // month's first day is used.
                    case eDAY:
                        calDateWeekView.setTime(calDateDayView.getTime());
                        break;
                    case eMONTH:
                        if (!isWeekInMonth(calDateWeekView, calDateMonthView))
                            calDateWeekView.setTime(calDateMonthView.getTime());
                        break;
                }

                // Snaps the anchor to the Sunday of its calendar week. The arrows' ±7 days and
                // picked dates are then normalised the same way.
                calDateWeekView.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

                eViewType = enumViewType.eWEEK;
                tvNextDate.setVisibility(View.VISIBLE);

                // adding the date to calCustomFirstDate

                calCustomFirstDate.setTime(calDateWeekView.getTime());
                formattedStartDate = df.format(calCustomFirstDate.getTime());
                formattedDate = df.format(calCustomFirstDate.getTime());
                tvDate.setText("" + formattedDate);

                calCustomLastDate.setTime(calDateWeekView.getTime());
                // First date plus 6 days gives a seven-date inclusive range.
                calCustomLastDate.add(Calendar.DAY_OF_MONTH, 6); // adding 6 days for getting end date
                formattedDate = df.format(calCustomLastDate.getTime());
                tvNextDate.setText(formattedDate);

                dateList = Alerts.getDates(calCustomFirstDate, calCustomLastDate);

                calculateForDateRange(calCustomFirstDate, calCustomLastDate);

                break;
            case R.id.tv_month:
                clearAllData();
                barProgressDialog.show();

                setBackgrounds(tv_month, tv_day, tv_week, tv_custom);

                // setting calDateMonthView according to the date type found

                switch (eViewType) {
                    // Coming from day, the day's month is used. Coming from week, the month of the
                    // week's last date (calCustomLastDate) is used, so a week that crosses into a
                    // new month opens the later month.
                    case eDAY:
                        calDateMonthView.setTime(calDateDayView.getTime());
                        break;
                    case eWEEK:
                        calDateMonthView.setTime(calCustomLastDate.getTime());
                        break;
                }

                // The anchor is always day 1 of its month, so adding a month in the arrows never
                // overflows a short month.
                calDateMonthView.set(Calendar.DAY_OF_MONTH, 1);


                eViewType = enumViewType.eMONTH;
                tvNextDate.setVisibility(View.GONE);

                formattedDate = df.format(calDateMonthView.getTime());
                // Splitting the "dd-MMM-yyyy" text on '-' gives the day, month and year parts, and
                // the tab shows only the month and the year.
                String[] sDayMonth = formattedDate.split("-");
                // Set time in months for the text
                tvDate.setText(sDayMonth[1] + "-" + sDayMonth[2]);
                maxDay = calDateMonthView.getActualMaximum(Calendar.DAY_OF_MONTH);
                c.setTime(calDateMonthView.getTime());

                // Appends one Date per day of the month to the list that clearAllData just
                // emptied. Each getTime call returns a new Date, so the entries are distinct.
                for (int i = 1; i <= maxDay; i++) {
                    c.set(Calendar.DAY_OF_MONTH, i);
                    dateList.add(c.getTime());
                }

                // taking first date for further usage
                calCustomFirstDate.setTime(calDateMonthView.getTime());
                calCustomLastDate.setTime(calDateMonthView.getTime());
                calCustomLastDate.set(Calendar.DAY_OF_MONTH, maxDay);

                calculateForDateRange(calCustomFirstDate, calCustomLastDate);

                break;
            case R.id.ll_sleep:

                // The first tap selects sleep. Each later tap swaps the tile between total and
                // average: it shows the value matching the current flag and then flips the flag.
                if (!isSleepHour) {
                    // With the flag false, the next repeat tap shows the average and sets the flag
                    // back to true.
                    isSleepHourAvgTotal = false;
                    setSelectedFlag(false, false, false, true);

                    setLayoutBackgrounds(sleepLay, pressureLay, indexLay, countLay);
                } else {
                    if (isSleepHourAvgTotal) {
                        tvSleepData.setText(String.format("%.1f", sleepTotal));
                        tvAvgSleepHour.setText(getString(R.string.total));
                    } else {
                        tvSleepData.setText(String.format("%.1f", sleepAvg));
                        tvAvgSleepHour.setText(getString(R.string.avg));
                    }
                    // Toggling the boolean here
                    isSleepHourAvgTotal = !isSleepHourAvgTotal;
                    changeText.setText(getString(R.string.sleep_hours));
                }

                break;
            case R.id.ll_pressure:
                // A tap on the metric that is already selected does nothing.
                if (!isPressure) {
                    setSelectedFlag(true, false, false, false);
                    setLayoutBackgrounds(pressureLay, indexLay, sleepLay, countLay);
                }
                break;
            case R.id.ll_count:
                if (!isAHCount) {
                    setSelectedFlag(false, true, false, false);
                    setLayoutBackgrounds(countLay, pressureLay, sleepLay, indexLay);
                    changeText.setText(context.getString(R.string.ah_count));
                }
                break;
            case R.id.ll_index:
                if (!isAHIndex) {
                    setSelectedFlag(false, false, true, false);
                    setLayoutBackgrounds(indexLay, pressureLay, sleepLay, countLay);
                }
                break;
            // Moves the current view's anchor one step forward and replays that view's tab, which
            // rebuilds the range and reloads. In custom view iDay stays -1, so nothing happens.
            case R.id.iv_increase:
                int iDay = -1;
                switch (eViewType) {
                    case eDAY:
                        calDateDayView.add(Calendar.DAY_OF_MONTH, 1);
                        iDay = R.id.tv_day;
                        break;
                    case eWEEK:
                        calDateWeekView.add(Calendar.DAY_OF_MONTH, 7);
                        iDay = R.id.tv_week;
                        break;
                    case eMONTH:
                        calDateMonthView.add(Calendar.MONTH, 1);
                        iDay = R.id.tv_month;
                        break;
                }

                if (iDay > -1) {
                    handleOnClick(iDay);
                }
                break;
            // Mirror of the forward arrow, one day, week or month back.
            case R.id.iv_decrease:
                iDay = -1;
                switch (eViewType) {
                    case eDAY:
                        calDateDayView.add(Calendar.DAY_OF_MONTH, -1);
                        iDay = R.id.tv_day;
                        break;
                    case eWEEK:
                        calDateWeekView.add(Calendar.DAY_OF_MONTH, -7);
                        iDay = R.id.tv_week;
                        break;
                    case eMONTH:
                        calDateMonthView.add(Calendar.MONTH, -1);
                        iDay = R.id.tv_month;
                        break;
                }

                if (iDay > -1) {
                    handleOnClick(iDay);
                }
                break;
            case R.id.tv_date:
                // The single-date picker is not offered in custom view.
                if (eViewType != enumViewType.eCUSTOM)
                    setDatePicker();
                break;
            case R.id.llBottom:
                Intent intent2 = new Intent(context, Goals.class);
                // Request code 11. The chosen goal comes back through onActivityResult.
                startActivityForResult(intent2, 11);
                break;
            case R.id.tv_custom:
                // Avoids stacking a second popup while one is showing. Otherwise a new dialog is
                // built on every tap.
                if (calenderPopUp != null) {
                    if (!calenderPopUp.isShowing()) {
                        selectMultipleDates(); // showing calendar dialog
                    }
                } else {
                    selectMultipleDates();
                }
                break;

            case R.id.llDisconnect:
                disconnectDialog.dismiss();
                disconnectDialog.cancel();

                // Disconnects only when the helper reports at least one connected device, and the
                // toast is shown only in that case.
                list = mBluetoothHelper.getConnectedDevices();

                if (list.size() > 0) {
                    disconnectBluetooth();

                    Toast.makeText(getApplicationContext(), getString(R.string.device_disconnected), Toast.LENGTH_SHORT).show();
                }

                list = mBluetoothHelper.getConnectedDevices();


                break;
            case R.id.llCancel:
                disconnectDialog.dismiss();
                disconnectDialog.cancel();
                break;

        }
    }

    /**
     * Order matters. resultsHelper must load the range first. getSummaryResults must refresh the
     * summary fields before showSummaryResults draws them, and showSummaryResults also closes the
     * loading dialog.
     */
    private void calculateForDateRange(Calendar calCustomFirstDate, Calendar calCustomLastDate) {
        resultsHelper.getDataForDateRange(calCustomFirstDate, calCustomLastDate);

        // setting graph and summary data
        setData2();
        getSummaryResults();
        showSummaryResults();
    }

    /**
     * Callers pass exactly one true flag. The chart and the summary fields are refreshed, but
     * showSummaryResults is not called, so the tile texts stay as they were.
     */
    private void setSelectedFlag(boolean isPressure, boolean isAHCount, boolean isAHIndex, boolean isSleepHour) {
        this.isPressure = isPressure;
        this.isAHCount = isAHCount;
        this.isAHIndex = isAHIndex;
        this.isSleepHour = isSleepHour;

        // setting the bar graph with selected value data
        setData2();

        getSummaryResults();
    }


    /**
     * Opens a date picker at the current view's anchor and, once a date is picked, replays that
     * view's tab so the handler normalises it (week to its Sunday, month to day 1) and loads it.
     */
    private void setDatePicker() {
        // starting the picker at the date currently shown
        Calendar currentSelectedDate = Calendar.getInstance();

        if (eViewType == enumViewType.eDAY)
            currentSelectedDate.setTime(calDateDayView.getTime());
        else if (eViewType == enumViewType.eWEEK)
            currentSelectedDate.setTime(calDateWeekView.getTime());
        else if (eViewType == enumViewType.eMONTH)
            currentSelectedDate.setTime(calDateMonthView.getTime());

        mYear = currentSelectedDate.get(Calendar.YEAR); // selected year
        mMonth = currentSelectedDate.get(Calendar.MONTH); // selected month
        mDay = currentSelectedDate.get(Calendar.DAY_OF_MONTH); // selected day
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        int nextDate = -1;
                        // set day of month , month and year value in the date text
                        Calendar setDate = Calendar.getInstance();
                        // Only the date fields change, so the picked date keeps the current time
                        // of day.
                        setDate.set(year, monthOfYear, dayOfMonth);

                        // This interim text is overwritten right away by the replayed tab handler,
                        // which formats with df.
                        tvDate.setText(dfMM.format(setDate.getTime()));
                        if (eViewType == enumViewType.eWEEK) {
                            calDateWeekView.setTime(setDate.getTime());
                            nextDate = R.id.tv_week;
                        } else if (eViewType == enumViewType.eDAY) {
                            calDateDayView.setTime(setDate.getTime());
                            nextDate = R.id.tv_day;
                        } else if (eViewType == enumViewType.eMONTH) {
                            calDateMonthView.setTime(setDate.getTime());
                            nextDate = R.id.tv_month;
                        }

                        // In custom view nextDate stays -1, which matches no case in
                        // handleOnClick.
                        handleOnClick(nextDate);
                    }
                }, mYear, mMonth, mDay);
        try {
            datePickerDialog.getDatePicker();

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        datePickerDialog.show();
    }

    /**
     * Closes any loading dialog and paints the tiles from the summary fields. Sleep is judged
     * against the goal and the AH index against the two thresholds.
     */
    private void showSummaryResults() {
        if (barProgressDialog.isShowing()) {
            barProgressDialog.dismiss();
            barProgressDialog.cancel();
        }

        ivSleep.setVisibility(View.VISIBLE);

        double sleepThreshold = Double.parseDouble(tvSleepHour.getText().toString());

        // With a goal of 6, an average of 5.9 gives the red face and 6.0 the green one.
        if (sleepAvg >= sleepThreshold) {
            ivSleep.setImageResource(R.drawable.green_smile);
            tvSleepData.setBackgroundResource(R.color.sleep_green);
        } else {
            ivSleep.setImageResource(R.drawable.red_smile);
            tvSleepData.setBackgroundResource(R.color.sleep_red);
        }

        // The tile's toggle shows the value for the flag before flipping it, so a reload shows
        // the value for the flag before the flip too and keeps the current choice.
        if (!isSleepHourAvgTotal) {
            tvSleepData.setText(String.format("%.1f", sleepTotal));
            tvAvgSleepHour.setText(getString(R.string.total));
        } else {
            tvSleepData.setText(String.format("%.1f", sleepAvg));
            tvAvgSleepHour.setText(getString(R.string.avg));
        }

        // Same bands as the AH chart bars: below 5 green, below 15 yellow, otherwise red.
        if (ahCountAvg < ahiThresh1) {
            ivAhIndex.setImageResource(R.drawable.green_smile);
            tvAhIndex.setBackgroundResource(R.color.sleep_green);
        } else if (ahCountAvg < ahiThresh2) {
            ivAhIndex.setImageResource(R.drawable.yellow_smile);
            tvAhIndex.setBackgroundResource(R.color.ah_yellow);
        } else {
            ivAhIndex.setImageResource(R.drawable.red_smile);
            tvAhIndex.setBackgroundResource(R.color.sleep_red);
        }

        tvAhIndex.setText(String.format("%.1f", ahCountAvg));
        tvAhCount.setText(String.format("%.1f", ahCountTotal));
        ivAhIndex.setVisibility(View.VISIBLE);

        // Pressure is shown divided by ten, so 123 displays as 12.3.
        tvPressure.setText(String.format("%.1f", (pressureAvg / 10.0f)));

        barchart.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the tiles to 0.0 and empties both dateList and ResultsHelper's data. The month
     * handler depends on this because it appends to dateList in place.
     */
    private void clearAllData() {
        dateList.clear();
        dateList.clear();
        tvPressure.setText("0.0");
        tvAhCount.setText("0.0");
        tvAhIndex.setText("0.0");
        tvSleepData.setText("0.0");
        resultsHelper.clearAllData();
    }

    // Multiple date selection
    Dialog calenderPopUp;
    private TextView tv_submit;
    DateRangeCalendarView calendarDateRange;
    ImageView iv_cross;

    /**
     * Builds a bottom-anchored full-screen popup with a range calendar. calStartDate and
     * calEndDate start cleared, so the submit check can tell whether a range end has been picked
     * yet.
     */
    private void selectMultipleDates() {
        // storing the start and end date selected by the user in these two Calender  instance
        final Calendar calStartDate = Calendar.getInstance();
        calStartDate.clear();

        final Calendar calEndDate = Calendar.getInstance();
        calEndDate.clear();

        calCustomFirstDate.clear();

        calenderPopUp = new Dialog(context);
        calenderPopUp.setContentView(R.layout.calender_popup);

        calenderPopUp.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        calenderPopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        calenderPopUp.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        calenderPopUp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;

        tv_submit = (TextView) calenderPopUp.findViewById(R.id.tv_submit);
        calendarDateRange = (DateRangeCalendarView) calenderPopUp.findViewById(R.id.calendarDateRange);
        iv_cross = (ImageView) calenderPopUp.findViewById(R.id.iv_cross);


        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSet(YEAR) stays false until onDateRangeSelected fills calEndDate, so a submit
                // with only a first date shows a toast and does nothing else.
                if (!calEndDate.isSet(Calendar.YEAR)) {
                    Alerts.showToast(context, getString(R.string.select_last_date));
                } else {
                    clearAllData();

                    eViewType = enumViewType.eCUSTOM;
                    setBackgrounds(tv_custom, tv_month, tv_week, tv_day);
                    dateList.clear(); // clearing the old date list

                    String lastDate = "", firstDate = "";
                    try {
                        // Getting the first date selected by the user
                        // Adding the Start date which is currently set to Custom Date here

                        Date calFirtstDate = calStartDate.getTime();
                        firstDate = df.format(calFirtstDate);
                        tvDate.setText(firstDate);
                        calCustomFirstDate.setTime(calStartDate.getTime());


                        // Getting the last date selected by the user
                        // Adding the After Date which is basically the End date here
                        Date calAfterDate = calEndDate.getTime();
                        lastDate = df.format(calAfterDate);
                        tvNextDate.setText(lastDate);
                        calCustomLastDate.setTime(calEndDate.getTime());

                        // Builds dateList from the picked range and loads that range, the same way
                        // the day and week tabs do.
                        dateList = Alerts.getDates(calCustomFirstDate, calCustomLastDate);

                        // calculating values for the given date Range
                        calculateForDateRange(calCustomFirstDate, calCustomLastDate);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The popup closes after a submit even if building the range threw.
                    calenderPopUp.dismiss();
                    tvNextDate.setVisibility(View.VISIBLE);
                }
            }
        });

        iv_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calenderPopUp.dismiss();
            }
        });

        // Adding the CalendarListener for knowing when the two dates are selected
        calendarDateRange.setCalendarListener(new DateRangeCalendarView.CalendarListener() {

            @Override
            public void onFirstDateSelected(Calendar startdate) {

                calStartDate.setTime(startdate.getTime()); // setting the start date instance object with the calender time
            }

            @Override
            public void onDateRangeSelected(Calendar startdate, Calendar enddate) {

                calEndDate.setTime(enddate.getTime());// setting the end date instance object with the calender time

            }


        });
        calenderPopUp.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            sleepHourVal = data.getFloatExtra("sleep_hour", 6F);
            tvSleepHour.setText("" + sleepHourVal);

            // setting data again for graph when the sleep hour goal is changed
            setData2();
            getSummaryResults();

            // calling function for setting values for the dashboard
            showSummaryResults();
        }

    }

    /**
     * The view types. Each value string is what DayAxisValueFormatter receives through getValue.
     */
    public enum enumViewType {
        eDAY("day"), eWEEK("week"), eMONTH("month"), eCUSTOM("custom");

        private String value;

        public String getValue() {
            return value;
        }

        enumViewType(String valueArg) {
            value = valueArg;
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        if (e == null)
            return;

        RectF bounds = new RectF();
        barchart.getBarBounds((BarEntry) e, bounds);

        MPPointF position = barchart.getPosition(e, YAxis.AxisDependency.LEFT);

        Log.i("bounds", bounds.toString());
        Log.i("position", position.toString());

        Log.i("x-index",
                "low: " + barchart.getLowestVisibleX() + ", high: "
                        + barchart.getHighestVisibleX());

        MPPointF.recycleInstance(position);
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Bottom-anchored full-screen popup whose two buttons are routed to onClick. The llDisconnect
     * and llCancel cases read the disconnectDialog field set here.
     */
    private void showDisconnectPopUp() {

        disconnectDialog = new Dialog(this);
        disconnectDialog.setContentView(R.layout.device_disconnect_popup);

        disconnectDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        disconnectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        disconnectDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        disconnectDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;

        LinearLayout llDisconnect = (LinearLayout) disconnectDialog.findViewById(R.id.llDisconnect);
        LinearLayout llCancel = (LinearLayout) disconnectDialog.findViewById(R.id.llCancel);

        llDisconnect.setOnClickListener(this);
        llCancel.setOnClickListener(this);

        disconnectDialog.show();

    }

    private BroadcastReceiver events_reviver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Only intents carrying the status extra change the icon, and the status read from that extra
     * defaults to disconnect. A value that is neither connect nor disconnect leaves the icon as it
     * is.
     */
    private BroadcastReceiver bleConnectDisconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("bleStatus")) {
                int bleCurrentStatus = intent.getIntExtra(CommonBluetooth.bleStatus, CommonBluetooth.bleStatusDisconnect);
                if (bleCurrentStatus == CommonBluetooth.bleStatusConnect) {
                    ivBluetooth.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.bluetooth));
                } else if (bleCurrentStatus == CommonBluetooth.bleStatusDisconnect) {
                    ivBluetooth.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_bluetooth_not_connected));
                }
            }
        }
    };
}
