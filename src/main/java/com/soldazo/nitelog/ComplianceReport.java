/*
 * Lets the user set the parameters of a compliance report and computes a compliance verdict from
 * ResultsHelper data. The parameters are the end date, the number of days in the range, the
 * minimum daily hours, and a threshold given either as a day count or as a percentage. Settings
 * are loaded from PreferenceFile on create, where -1 is read as unset and replaced by a saved
 * default, and each change made in the bottom list dialog or with the radio images is written back
 * at once. Both date pickers store the end date as an MM-dd-yyyy string, which the submit handler
 * parses to bound an inclusive range before it counts used and compliant days and passes every
 * figure to ComplianceReportDesc as intent extras. In European-country mode, a missing date of
 * birth prompts a move to the profile screen.
 */
package com.soldazo.nitelog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldazo.nitelog.adapter.ComplianceRangeAdapter;
import com.soldazo.nitelog.dashboard.ComplianceReportDesc;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.dashboard.ResultsHelper;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.bruce.pickerview.popwindow.DatePickerPopWin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends CommonBluetooth for its toolbar views and click handling, and acts as the click listener
 * for every view wired in setClickListener.
 */
public class ComplianceReport extends CommonBluetooth implements View.OnClickListener {
    /**
     * Reference to this activity, used where a Context is needed inside the anonymous listeners
     * below.
     */
    Context context = this;
    TextView tvReportEndDate, tvDaysInRange, tvMinHours, tvSubmit, tvStartDateVal, tvEndDateVal;
    ImageView ivMinPerOfDaysForComplianceRadioSwitch, ivMinNumOfDaysForComplianceSwitch;
    LinearLayout llReportEndDate, llDaysInRange, llMinHours, llMinDaysOrPercentForCompliance;
    ComplianceRangeAdapter complianceRangeAdapter;
    RecyclerView rvItems;
    Calendar c;
    /**
     * df_MM_dd_yyyy gives the stored form of the report end date and df_dd_MMM_yyyy the form shown
     * on screen; both are created in setCurrentDate and then used by the pickers and by submit.
     */
    SimpleDateFormat df_MM_dd_yyyy, df_dd_MMM_yyyy;
    /**
     * Today's date, captured each time a picker opens; mMonth is 1-based, so the framework dialog
     * is given mMonth - 1.
     */
    int mYear, mMonth, mDay;
    /**
     * Values listed in the range dialog that is open; showCustomDialog refills it on every call,
     * and the item click handler maps a position back to its value through it.
     */
    ArrayList<Integer> intArrayList = new ArrayList<>();
    PreferenceFile pref;
    TextView tvMinDaysOrPercentForCompliance;
    /**
     * Report thresholds; the initializer of 33 is overwritten by getStoredPreferences before any
     * use.
     */
    int numDaysInRange, minHoursSleep, minDaysForCompliance, minPercentDaysForCompliance = 33;
    boolean useNumDaysCriteria = true;
    Dialog customPopUp;
    /**
     * sReportEndDate holds the end date as MM-dd-yyyy; submit parses this string, not the text
     * shown in tvReportEndDate.
     */
    String formatted_date = "", sReportEndDate = "";
    /**
     * Bounds of the report range, set again on every submit.
     */
    Calendar startDate = Calendar.getInstance(), endDate = Calendar.getInstance();
    ResultsHelper resultsHelper;
    /**
     * Preference keys under which each setting is stored and read back.
     */
    private static final String MinimumSleepHoursPerDay = "MinimumSleepHoursPerDay";
    private static final String MinimumNumberOfCompliantDays = "MinimumNumberOfCompliantDays";
    private static final String MinimumPercentOfCompliantDays = "MinimumPercentOfCompliantDays";
    private static final String UseNumDaysThreshold = "UseNumDaysThreshold";
    private static final String NumberOfDaysInComplianceRange = "NumberOfDaysInComplianceRange";

    /**
     * Kinds of value the range dialog can edit; showCustomDialog picks its heading, list length
     * and save target from the constant.
     */
    public enum enumDialogParameterType {
        eReportEndDate("Report End Date"),
        eDaysInRange("Days In Range"),
        eMinDailyUsage("MinDailyUsage"),
        eMinDaysForCompliance("Minimum Days For Compliance"),
        eMinPercentDaysForCompliance("Minimum Percentage Days For Compliance");

        private String value;

        public String getValue() {
            return value;
        }

        enumDialogParameterType(String s) {
            value = s;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views must be found before setCurrentDate writes the end date text
        // and builds the formats that the pickers and submit use, and resultsHelper is only needed
        // once submit is tapped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compilance_report);
        pref = PreferenceFile.getInstance();
        // In European-country mode the profile check may open a dialog that cannot be cancelled
        // before the rest of the screen is set up.
        if (App.IS_EUROPE_COUNTRY) {
            checkProfileStatus();
        }
        setToolbarData();
        initializeView();
        setClickListener();
        setCurrentDate();
        resultsHelper = ResultsHelper.getInstance();
    }

    /**
     * Each integer setting reads -1 as unset, falls back to a default and saves it so later reads
     * find a value: 30 days in range, 4 hours, 10 days or 33 percent.
     */
    private void getStoredPreferences() {
        numDaysInRange = pref.getPreferenceIntegerData(this, NumberOfDaysInComplianceRange);
        if (numDaysInRange == -1) {
            numDaysInRange = 30;
            pref.savePreferenceIntegerData(this, NumberOfDaysInComplianceRange, numDaysInRange);
        }
        minHoursSleep = pref.getPreferenceIntegerData(this, MinimumSleepHoursPerDay);
        if (minHoursSleep == -1) {
            minHoursSleep = 4;
            pref.savePreferenceIntegerData(this, MinimumSleepHoursPerDay, minHoursSleep);
        }
        minDaysForCompliance = pref.getPreferenceIntegerData(this, MinimumNumberOfCompliantDays);
        if (minDaysForCompliance == -1) {
            minDaysForCompliance = 10;
            pref.savePreferenceIntegerData(this, MinimumNumberOfCompliantDays, minDaysForCompliance);
        }
        minPercentDaysForCompliance = pref.getPreferenceIntegerData(this, MinimumPercentOfCompliantDays);
        if (minPercentDaysForCompliance == -1) {
            minPercentDaysForCompliance = 33;
            pref.savePreferenceIntegerData(this, MinimumPercentOfCompliantDays, minPercentDaysForCompliance);
        }
        // The criterion flag is read as stored, with no default step of its own like the integers
        // above.
        useNumDaysCriteria = pref.getPreferenceBooleanData(this, UseNumDaysThreshold);
    }

    /**
     * Formats today as MM-dd-yyyy into sReportEndDate, then parses that string back to show it as
     * dd-MMM-yyyy; on a parse failure the trace is printed and the view keeps its old text.
     */
    private void setCurrentDate() {
        Date c = Calendar.getInstance().getTime();
        df_MM_dd_yyyy = new SimpleDateFormat("MM-dd-yyyy");
        df_dd_MMM_yyyy = new SimpleDateFormat("dd-MMM-yyyy");
        sReportEndDate = df_MM_dd_yyyy.format(c);
        Date newDate;
        try {
            newDate = df_MM_dd_yyyy.parse(sReportEndDate);
            formatted_date = df_dd_MMM_yyyy.format(newDate);
            tvReportEndDate.setText(formatted_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the preferences before finding the views, so the texts set here show stored values;
     * setCriteriaCheckBoxes runs last because it needs both radio images and the threshold view.
     */
    private void initializeView() {
        getStoredPreferences();
        c = Calendar.getInstance();

        tvReportEndDate = findViewById(R.id.tvReportEndDate);

        tvDaysInRange = findViewById(R.id.tvDaysInRange);
        tvDaysInRange.setText(String.valueOf(numDaysInRange));

        tvMinHours = findViewById(R.id.tvMinHours);
        tvMinHours.setText(String.valueOf(minHoursSleep));

        tvMinDaysOrPercentForCompliance = findViewById(R.id.tv_min_days_or_percent);

        llReportEndDate = findViewById(R.id.llReportEndDate);
        llDaysInRange = findViewById(R.id.llDaysInRange);
        llMinHours = findViewById(R.id.llMinHours);
        llMinDaysOrPercentForCompliance = findViewById(R.id.ll_min_days_or_percent);
        tvSubmit = findViewById(R.id.tvSubmit);

        ivMinPerOfDaysForComplianceRadioSwitch = findViewById(R.id.iv_min_percent_of_days_radio_switch);
        ivMinNumOfDaysForComplianceSwitch = findViewById(R.id.tvMinNumOfDaysRadioSwitch);
        setCriteriaCheckBoxes();

    }

    /**
     * Shows the active criterion. With the day-count criterion its radio is checked and the
     * threshold view shows the count. Otherwise the percent radio is checked and the view shows
     * the percentage followed by a percent sign, such as 33 %.
     */
    private void setCriteriaCheckBoxes() {
        if (useNumDaysCriteria) {
            ivMinPerOfDaysForComplianceRadioSwitch.setImageDrawable(getDrawable(R.drawable.radio_uncheck));
            ivMinNumOfDaysForComplianceSwitch.setImageDrawable(getDrawable(R.drawable.radio_check));
            tvMinDaysOrPercentForCompliance.setText(String.valueOf(minDaysForCompliance));
        } else {
            ivMinPerOfDaysForComplianceRadioSwitch.setImageDrawable(getDrawable(R.drawable.radio_check));
            ivMinNumOfDaysForComplianceSwitch.setImageDrawable(getDrawable(R.drawable.radio_uncheck));
            tvMinDaysOrPercentForCompliance.setText(String.format(Locale.getDefault(), "%s %%", minPercentDaysForCompliance));
        }
    }

    /**
     * Every tappable row, the submit text and both radio images go to this activity's onClick.
     */
    private void setClickListener() {
        llReportEndDate.setOnClickListener(this);
        llDaysInRange.setOnClickListener(this);
        llMinHours.setOnClickListener(this);
        llMinDaysOrPercentForCompliance.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        ivMinPerOfDaysForComplianceRadioSwitch.setOnClickListener(this);
        ivMinNumOfDaysForComplianceSwitch.setOnClickListener(this);
    }

    /**
     * Fills the inherited toolbar views with this screen's title and icon, and hides the scan
     * button and the device list.
     */
    private void setToolbarData() {
        toolText.setText(getResources().getString(R.string.compliance_report));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.reports));
        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(context.getResources().getDrawable(R.drawable.dummy_bluetooth));
    }

    @Override
    public void onBackPressed() {
        // Returns to Dashboard in a fresh task instead of calling super, so the back stack below
        // this screen is cleared.
        startActivity(new Intent(context, Dashboard.class).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; ids not matched here fall through to
        // default.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llReportEndDate:
                // European-country builds use the scrolling pop-up picker; others use the
                // framework date dialog with mode 1.
                if (App.IS_EUROPE_COUNTRY)
                    setDatePickerLikeIos(tvReportEndDate);
                else
                    setDatePicker(tvReportEndDate, 1);
                break;

            case R.id.llDaysInRange:
                showCustomDialog(enumDialogParameterType.eDaysInRange);
                break;

            case R.id.llMinHours:
                showCustomDialog(enumDialogParameterType.eMinDailyUsage);
                break;

            case R.id.ll_min_days_or_percent:
                // One row edits whichever threshold is active, chosen by useNumDaysCriteria.
                if (useNumDaysCriteria)
                    showCustomDialog(enumDialogParameterType.eMinDaysForCompliance);
                else
                    showCustomDialog(enumDialogParameterType.eMinPercentDaysForCompliance);
                break;

            case R.id.iv_min_percent_of_days_radio_switch:
                // Switching the criterion changes only the flag and the display; both stored
                // thresholds are kept for a later switch back.
                useNumDaysCriteria = false;
                setCriteriaCheckBoxes();
                pref.savePreferenceBooleanData(App.getContext(), UseNumDaysThreshold, useNumDaysCriteria);
                break;

            case R.id.tvMinNumOfDaysRadioSwitch:
                useNumDaysCriteria = true;
                setCriteriaCheckBoxes();
                pref.savePreferenceBooleanData(App.getContext(), UseNumDaysThreshold, useNumDaysCriteria);
                break;

            case R.id.tvSubmit:
                // If the stored end date fails to parse, break leaves the switch and no report is
                // built.
                try {
                    endDate.setTime(df_MM_dd_yyyy.parse(sReportEndDate));
                } catch (ParseException e) {
                    break;
                }
                // startDate is numDaysInRange - 1 days before endDate, so the range holds
                // numDaysInRange days counting both ends; with a range of 30 the start falls 29
                // days before the end.
                startDate.setTime(endDate.getTime());
                startDate.add(Calendar.DATE, -(numDaysInRange - 1));

                // Helper data is cleared before the new range is loaded, so figures from an
                // earlier report are not mixed in.
                resultsHelper.clearAllData();
                resultsHelper.getDataForDateRange(startDate, endDate);
                List<Date> dateList = Alerts.getDates(startDate, endDate);
                // Each point's y is read as that day's usage value; the number of points, not
                // numDaysInRange, is used as the day total below.
                ArrayList<PointF> graphData = resultsHelper.getGraphData(Dashboard.enumViewType.eCUSTOM, dateList, resultsHelper.getSleepStartOffset(), true, false, false);
                boolean isCompliant = false;

                // Pressure values from the helper are divided by ten before they are passed on.
                float avgPressure = resultsHelper.getPressureAverage() / 10.0f;
                float maxPressure = resultsHelper.getPressureMax() / 10.0f;
                float ahIndex = resultsHelper.getAHI();
                float maxAhi = resultsHelper.getMaxAHI();

                int totalDaysInRange = graphData.size();
                int numberOfDaysUsed = 0, numberOfDaysInCompliance = 0;
                for (int ii = 0; ii < totalDaysInRange; ii++) {
                    // A day counts as used when its value is above zero.
                    if (graphData.get(ii).y > 0)
                        numberOfDaysUsed++;
                    // A day counts as compliant when its value is at least minHoursSleep.
                    if (graphData.get(ii).y >= minHoursSleep)
                        numberOfDaysInCompliance++;
                }
                // Share of compliant days over all points: 12 compliant out of 30 gives 40, which
                // meets a threshold of 33. With no points the division is 0/0, which gives NaN;
                // NaN fails the comparison, so the report is not compliant.
                float percentCompliantDays = numberOfDaysInCompliance * 100f / totalDaysInRange;
                // Only the active criterion decides isCompliant; with the count criterion, 12
                // compliant days meet a minimum of 10.
                if (useNumDaysCriteria) {
                    if (numberOfDaysInCompliance >= minDaysForCompliance)
                        isCompliant = true;
                } else {
                    if (percentCompliantDays >= minPercentDaysForCompliance)
                        isCompliant = true;
                }
                // Sends the settings, counts, verdict and therapy figures to the description
                // screen with request code 101; several therapy values are divided by ten, like
                // the pressures above.
                startActivityForResult(new Intent(context, ComplianceReportDesc.class).
                        putExtra("deviceSerialNumber", ResultsHelper.getDeviceSerialNumber()).
                        putExtra("endDate", endDate.getTimeInMillis()).
                        putExtra("startDate", startDate.getTimeInMillis()).
                        putExtra("complianceRange", numDaysInRange).
                        putExtra("minHours", minHoursSleep).
                        putExtra("minDaysForCompliance", minDaysForCompliance).
                        putExtra("minPercentDaysForCompliance", minPercentDaysForCompliance).
                        putExtra("useNumDaysCriteria", useNumDaysCriteria).
                        putExtra("totalDaysInRange", totalDaysInRange).
                        putExtra("numberOfDaysUsed", numberOfDaysUsed).
                        putExtra("numberOfDaysInCompliance", numberOfDaysInCompliance).
                        putExtra("percentCompliantDays", percentCompliantDays).
                        putExtra("isCompliant", isCompliant).
                        putExtra("avgPressure", avgPressure).
                        putExtra("maxPressure", maxPressure).
                        putExtra("totalSleepHours", resultsHelper.getSleepTotal()).
                        putExtra("ahIndex", ahIndex).
                        putExtra("maxAhi", maxAhi).
                        putExtra("eTreatmentType", resultsHelper.getTreatmentType()).
                        putExtra("eBreathMode", resultsHelper.getBreathType()).
                        putExtra("CPAPPressure", resultsHelper.getCPAPTreatmentPressure() / 10).
                        putExtra("APAPMinimumPressure", resultsHelper.getAPAPMinimumPressure() / 10).
                        putExtra("APAPMaximumPressure", resultsHelper.getAPAPMaximumPressure() / 10).
                        putExtra("RampTime", resultsHelper.getRampTime()).
                        putExtra("MinRampPressure", resultsHelper.getRampMinimumPressure() / 10f), 101);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a full-screen dialog anchored at the bottom that lists the values 1..N for the chosen
     * setting, with the current value selected; picking an item saves it, updates its view and
     * closes the dialog.
     */
    private void showCustomDialog(final enumDialogParameterType type) {
        TextView tvHeading;
        customPopUp = new Dialog(context);
        customPopUp.setContentView(R.layout.custom_range_popup);
        // The window fills the screen with a transparent background, and its gravity is set to
        // bottom.
        customPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customPopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customPopUp.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        TextView tvCancel = customPopUp.findViewById(R.id.tvCancel);
        tvHeading = customPopUp.findViewById(R.id.tv_heading);
        rvItems = customPopUp.findViewById(R.id.rvItems);
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        rvItems.setNestedScrollingEnabled(false);

        int scrollPosition = 0;

        // The shared list is cleared before it is refilled, because both the adapter and the click
        // handler read it.
        intArrayList.clear();
        switch (type) {
            case eMinPercentDaysForCompliance:
                tvHeading.setText(getString(R.string.minimum_usage_per_range));
                for (int ii = 1; ii <= 100; ii++)
                    intArrayList.add(ii);
                // Each list starts at 1, so a value v sits at position v - 1; 33 percent selects
                // position 32.
                scrollPosition = minPercentDaysForCompliance - 1;
                break;

            case eMinDaysForCompliance:
                tvHeading.setText(getString(R.string.compliance_required));
                // The day-count list runs only to the current range length, so this threshold
                // cannot be picked above it.
                for (int ii = 1; ii <= numDaysInRange; ii++)
                    intArrayList.add(ii);
                scrollPosition = minDaysForCompliance - 1;
                break;

            case eMinDailyUsage:
                tvHeading.setText(getString(R.string.minimum_daily_usage));
                for (int ii = 1; ii <= 12; ii++)
                    intArrayList.add(ii);
                scrollPosition = minHoursSleep - 1;
                break;

            case eDaysInRange:
                tvHeading.setText(getResources().getString(R.string.compliance_range_days));
                for (int ii = 1; ii <= 365; ii++)
                    intArrayList.add(ii);
                scrollPosition = numDaysInRange - 1;
                break;

            default:
                break;
        }

        complianceRangeAdapter = new ComplianceRangeAdapter(context, intArrayList);
        rvItems.setAdapter(complianceRangeAdapter);

        complianceRangeAdapter.setSelectedPosition(scrollPosition);

        // keep a few items above the selected one visible
        if (scrollPosition >= 3)
            scrollPosition -= 3;

        // With a range of 30 the selected position is 29 and the list scrolls to 26; values below
        // 4 scroll to the top.
        rvItems.getLayoutManager().scrollToPosition(scrollPosition);

        complianceRangeAdapter.setClickOnInterface(new ComplianceRangeAdapter.itemClickListener() {
            @Override
            public void setClickOnParticularItem(int layoutPos, View view) {
                // layoutPos indexes intArrayList, which still holds this dialog's values while the
                // dialog is open, so position p yields the value p + 1.
                switch (type) {
                    case eDaysInRange:
                        numDaysInRange = intArrayList.get(layoutPos);
                        customPopUp.dismiss();
                        tvDaysInRange.setText(String.valueOf(numDaysInRange));
                        pref.savePreferenceIntegerData(App.getContext(), NumberOfDaysInComplianceRange, numDaysInRange);
                        // The day-count threshold stays within the new range, as its list does.
                        minDaysForCompliance = Math.min(minDaysForCompliance, numDaysInRange);
                        // The clamped value is saved, and setCriteriaCheckBoxes refreshes the
                        // threshold text; shrinking the range from 30 to 7 days lowers a threshold
                        // of 10 to 7.
                        pref.savePreferenceIntegerData(App.getContext(), MinimumNumberOfCompliantDays, minDaysForCompliance);
                        setCriteriaCheckBoxes();
                        break;

                    case eMinDailyUsage:
                        customPopUp.dismiss();
                        minHoursSleep = intArrayList.get(layoutPos);
                        tvMinHours.setText(String.valueOf(minHoursSleep));
                        pref.savePreferenceIntegerData(App.getContext(), MinimumSleepHoursPerDay, minHoursSleep);
                        break;

                    case eMinDaysForCompliance:
                        minDaysForCompliance = intArrayList.get(layoutPos);
                        customPopUp.dismiss();
                        tvMinDaysOrPercentForCompliance.setText(String.valueOf(minDaysForCompliance));
                        pref.savePreferenceIntegerData(App.getContext(), MinimumNumberOfCompliantDays, minDaysForCompliance);
                        break;

                    case eMinPercentDaysForCompliance:
                        minPercentDaysForCompliance = intArrayList.get(layoutPos);
                        customPopUp.dismiss();
                        tvMinDaysOrPercentForCompliance.setText(String.format(Locale.getDefault(), "%s %%", minPercentDaysForCompliance));
                        pref.savePreferenceIntegerData(App.getContext(), MinimumPercentOfCompliantDays, minPercentDaysForCompliance);
                        break;

                    default:
                        break;
                }
            }
        });

        // Cancel closes the dialog without changing any setting.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tvCancel:
                        customPopUp.dismiss();
                        customPopUp.cancel();
                        break;
                }
            }
        });
        // The slide animation is set on the window attributes before show is called.
        customPopUp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        customPopUp.show();
    }


    /**
     * Opens the scrolling date pop-up seeded with today; a confirmed date replaces sReportEndDate
     * and the shown end date.
     */
    private void setDatePickerLikeIos(final TextView tvReportEndDate) {
        Calendar c = Calendar.getInstance(); // set calendar for current date
        mYear = c.get(Calendar.YEAR);
        // Calendar months are 0-based, so one is added to build the year-month-day seed string for
        // the picker.
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(this, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // The parts are joined as the picker passes them, without zero padding; the
                // MM-dd-yyyy parse below turns them into a Date, which is shown as dd-MMM-yyyy.
                sReportEndDate = month + "-" + day + "-" + year;
                Date newDate;
                try {
                    newDate = df_MM_dd_yyyy.parse(sReportEndDate);
                    formatted_date = df_dd_MMM_yyyy.format(newDate);
                    tvReportEndDate.setText(formatted_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }).textConfirm("CONFIRM") //text of confirm button
                .textCancel("CANCEL") //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(Color.parseColor("#999999")) //color of cancel button
                .colorConfirm(Color.parseColor("#009900"))//color of confirm button
                .minYear(1900) //min year in loop
                .maxYear(2550) // max year in loop
                .showDayMonthYear(true) // shows like dd mm yyyy
                .dateChose(mYear + "-" + mMonth + "-" + mDay) // date chose when init popwindow
                .build();
        pickerPopWin.showPopWin(this);
    }

    /**
     * Shows the framework date dialog starting at today and writes the chosen date to selectedDate
     * and sReportEndDate; mode 2 also sets the dialog's minimum date from tvStartDateVal, parsed
     * as dd-MM-yyyy.
     */
    private void setDatePicker(final TextView selectedDate, final int value) {
        String[] MONTHS = {"Jan", "Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

        String[] Days = {"1", "2", "3",
                "4", "5", "6", "7", "8", "9"};

        Calendar c = Calendar.getInstance(); // set calendar for current date
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            Date newDate;

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                String disMon = "";
                for (int ii = 0; ii < MONTHS.length; ii++) {
                    if (ii == monthOfYear)
                        disMon = MONTHS[ii];
                }
                String exactMonth = "";
                // DatePickerDialog months are 0-based, so one is added before the map turns 1..12
                // into a two-digit string such as 03.
                int month = (monthOfYear) + 1;

                HashMap<Integer, String> map = new HashMap<Integer, String>();
                map.put(1, "01");
                map.put(2, "02");
                map.put(3, "03");
                map.put(4, "04");
                map.put(5, "05");
                map.put(6, "06");
                map.put(7, "07");
                map.put(8, "08");
                map.put(9, "09");
                map.put(10, "10");
                map.put(11, "11");
                map.put(12, "12");

                exactMonth = String.valueOf(map.get(month));
                String day = "";
                if (dayOfMonth < Days.length) {
                    day = "0" + dayOfMonth;
                } else {
                    day = "" + dayOfMonth;
                }
               /*month and day need to convert into two digit*/
                sReportEndDate = exactMonth + "-" + day + "-" + year;
                // On a parse failure the trace is printed and the shown text stays as it was.
                try {
                    newDate = df_MM_dd_yyyy.parse(sReportEndDate);
                    formatted_date = df_dd_MMM_yyyy.format(newDate);
                    selectedDate.setText(formatted_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, mYear, mMonth - 1, mDay);

        if (value == 1) {
            try {
                DatePicker dp = datePickerDialog.getDatePicker();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (value == 2) {
            try {
                String ToDate = tvStartDateVal.getText().toString().trim();

                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                Date dq = sdf1.parse(ToDate);
                datePickerDialog.getDatePicker().setMinDate(dq.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        datePickerDialog.show();
    }

    private void checkProfileStatus() {
        // A null or empty stored date of birth is treated as an incomplete profile and triggers
        // the prompt.
        if (pref.getPreferenceData(this, SharedPreferenceKey.DOB_KEY) == null || pref.getPreferenceData(this, SharedPreferenceKey.DOB_KEY).equals("")) {
            alertDialog();
        }
    }

    private void moveTOProfile() {
        // Starts the profile screen in a fresh task, which clears this screen from the stack.
        startActivity(new Intent(context, Profile_EU.class).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The prompt cannot be dismissed with back or by touching outside it. Yes finishes this screen
     * before opening the profile; no only closes the dialog and leaves the report screen usable.
     */
    public void alertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.update_profile_for_compliance_report_desc)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                        moveTOProfile();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.no_profile_info));
        alert.show();
        // The message view exists only after show builds the dialog layout, so the lookup and the
        // start alignment come after show.
        TextView tv = alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.START);
    }
}
