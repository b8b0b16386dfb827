/*
 * Shows a CPAP/APAP compliance report built from the launching intent's extras plus patient
 * details from preferences, and lets the user print it or email it as a PDF. onCreate binds the
 * toolbar, views and bottom-sheet actions, then fills the report through getSetData only when an
 * "endDate" extra is present. Both outputs rasterise the scroll view's single child through
 * createBitmap. Printing hands that bitmap to PrintHelper, while sendDataEmail wraps it in a
 * one-page PdfDocument, writes it to external storage and shares it through a FileProvider URI.
 * Sending needs storage permission first, and when it has to be requested,
 * onRequestPermissionsResult retries the send after a grant.
 */
package com.soldazo.nitelog.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.Settings;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Toolbar widgets, the bottom sheet and its rows, deviceSerialNumber and mBluetoothHelper are
 * inherited from CommonBluetooth, so every method here that touches them depends on that base
 * class having set them up.
 */
public class ComplianceReportDesc extends CommonBluetooth {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so it must
     * stay distinct from any other request code this activity uses.
     */
    private static final int REQUEST_READ_WRITE_STORAGE_PERMISSION = 3;

    /**
     * Its first child is the whole report layout, which createBitmap draws for both printing and
     * the PDF.
     */
    ScrollView svContent;
    TextView tvPName, tvReportDate, tvPId, tvDataRange;
    TextView tvTotalDays, tvDaysUsed, tvCompliantDaysUsed, tvDaysUsedPercentage;
    TextView tvHoursUsed, tvRequiredHoursPerDay, tvTotalDaysAverage,
            tvRequiredPercentOfDays, tvRequiredCompliantDays;
    /**
     * Shown or hidden together with their value views, depending on whether the report uses a
     * day-count or a percent-of-days criterion.
     */
    TextView tvRequiredPercentOfDaysLabel, tvRequiredCompliantDaysLabel;
    TextView tvRequiredDaysUsed, tvDOB, tvHoursPerDay;
    TextView tvAvgAh, tvAvgPressure, tvComplianceStatus, txtSrNo;
    TextView txtTreatmentMode, txtTreatmentMinPressure, txtTreatmentMaxPressure, tvCpapPressure, txtTreatmentRampTime, txtTreatmentRampStartPressure, txtTreatmentZBreathe;
    // The epoch, as getSetData reads a missing date extra, until the extras replace them.
    Date startDate = new Date(0), endDate = new Date(0);
    /**
     * Set to this activity in onCreate before anything that loads resources through it.
     */
    Context context;
    Intent receivedIntent;
    PreferenceFile preferenceFile;
    /**
     * The first formats the on-screen date range; the second builds the European PDF file name.
     */
    SimpleDateFormat df_dd_MMM_yyyy, df_yyyy_MMM_dd;
    /**
     * Shown only when a device is connected while the report is filled, and dismissed at the end
     * of getSetData or on Back.
     */
    ProgressDialog progressDialog;
    private TextView tvTotalSleepHours;
    private RelativeLayout rl_total_sleep_hours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compliance_desc);
        // Must come before setToolbarData, which loads drawables through context.getResources();
        // on a null context that call would throw.
        context = ComplianceReportDesc.this;
        preferenceFile = PreferenceFile.getInstance();
        setToolbarData();
        // Views must be bound before getSetData writes to them.
        initializeView();
        setClickOnSheetOptions();
        // The formats and the dialog are created before getSetData, which uses df_dd_MMM_yyyy and
        // progressDialog.
        df_dd_MMM_yyyy = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        df_yyyy_MMM_dd = new SimpleDateFormat("yyyy-MMM-dd");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loader_please_wait));
        receivedIntent = getIntent();
        // Without this extra the views keep their layout text, and startDate and endDate keep
        // their initial values, which still feed the European PDF name.
        if (receivedIntent.hasExtra("endDate")) {
            getSetData();
        }
    }

    /**
     * Fills every report view from intent extras. Missing numeric extras become 0, and missing
     * booleans take the defaults given at each read. The eTreatmentType and eBreathMode extras are
     * expected, because getValue is called on them without a null check.
     */
    private void getSetData() {
        // The connection state only decides between showing the dialog and a toast; the report is
        // filled from the intent either way.
        if (mBluetoothHelper.isConnected()) {
            if (progressDialog != null) {
                progressDialog.show();
                progressDialog.setMessage(getString(R.string.loader_please_wait));
            }
        } else {
            Toast.makeText(context, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
        }

        // sendDataEmail later reads this text back to name European PDFs.
        txtSrNo.setText(getIntent().getStringExtra("deviceSerialNumber"));
        tvPName.setText(String.format(Locale.getDefault(), "%s %s", preferenceFile.getPreferenceData(context, SharedPreferenceKey.FIRST_NAME), preferenceFile.getPreferenceData(context, SharedPreferenceKey.LAST_NAME)));
        tvReportDate.setText(Alerts.currentDate());
        // The patient id is written only when it is non-empty, so the layout's own text remains
        // otherwise.
        if (preferenceFile.getPreferenceData(context, SharedPreferenceKey.PATIENT_KEY) != null &&
                !preferenceFile.getPreferenceData(context, SharedPreferenceKey.PATIENT_KEY).equals("")) {
            tvPId.setText(preferenceFile.getPreferenceData(context, SharedPreferenceKey.PATIENT_KEY));
        }
        tvDOB.setText(preferenceFile.getPreferenceData(context, SharedPreferenceKey.DOB_KEY));

        // Both extras are millisecond timestamps, shown as dd-MMM-yyyy joined with " - ".
        startDate = new Date(getIntent().getLongExtra("startDate", 0));
        endDate = new Date(getIntent().getLongExtra("endDate", 0));
        tvDataRange.setText(String.format("%s - %s", df_dd_MMM_yyyy.format(startDate), df_dd_MMM_yyyy.format(endDate)));

        // Defaults to true, so the day-count criterion is shown when the caller omits this extra.
        boolean useNumDaysCriteria = getIntent().getBooleanExtra("useNumDaysCriteria", true);
        int minHours = getIntent().getIntExtra("minHours", 0);
        int minDaysForCompliance = getIntent().getIntExtra("minDaysForCompliance", 0);
        int minPercentDaysForCompliance = getIntent().getIntExtra("minPercentDaysForCompliance", 0);

        // European builds prefix the thresholds with ">=": minHours 4 gives ">=4" and a percent of
        // 70 gives ">=70 %", while other builds show "4" and "70 %".
        if (App.IS_EUROPE_COUNTRY) {
            tvRequiredHoursPerDay.setText(">=".concat(String.valueOf(minHours)));
            tvRequiredCompliantDays.setText(">=".concat(String.valueOf(minDaysForCompliance)));
            tvRequiredPercentOfDays.setText(">=".concat(String.format(Locale.getDefault(), "%d %%", minPercentDaysForCompliance)));
        } else {
            tvRequiredHoursPerDay.setText(String.valueOf(minHours));
            tvRequiredCompliantDays.setText(String.valueOf(minDaysForCompliance));
            tvRequiredPercentOfDays.setText(String.format(Locale.getDefault(), "%d %%", minPercentDaysForCompliance));
        }

        // Exactly one criterion pair is visible. INVISIBLE keeps the hidden pair's space, so the
        // layout does not shift between the two modes.
        if (useNumDaysCriteria) {
            tvRequiredPercentOfDaysLabel.setVisibility(View.INVISIBLE);
            tvRequiredPercentOfDays.setVisibility(View.INVISIBLE);
            tvRequiredCompliantDaysLabel.setVisibility(View.VISIBLE);
            tvRequiredCompliantDays.setVisibility(View.VISIBLE);
        } else {
            tvRequiredPercentOfDaysLabel.setVisibility(View.VISIBLE);
            tvRequiredPercentOfDays.setVisibility(View.VISIBLE);
            tvRequiredCompliantDaysLabel.setVisibility(View.INVISIBLE);
            tvRequiredCompliantDays.setVisibility(View.INVISIBLE);
        }

        int totalDaysInRange = getIntent().getIntExtra("totalDaysInRange", 0);
        tvTotalDays.setText(String.valueOf(totalDaysInRange));
        int numberOfDaysInCompliance = getIntent().getIntExtra("numberOfDaysInCompliance", 0);
        tvCompliantDaysUsed.setText(String.valueOf(numberOfDaysInCompliance));
        // The total-sleep-hours row appears only in European builds. GONE removes its space
        // elsewhere.
        if (App.IS_EUROPE_COUNTRY) {
            rl_total_sleep_hours.setVisibility(View.VISIBLE);
            float totalSleepHours = getIntent().getFloatExtra("totalSleepHours", 0F);
            // roundOff keeps at most two decimals, so 7.456 is shown as "7.46" in an English
            // locale.
            tvTotalSleepHours.setText(roundOff(totalSleepHours));
        } else {
            rl_total_sleep_hours.setVisibility(View.GONE);
        }
        int numberOfDaysUsed = getIntent().getIntExtra("numberOfDaysUsed", 0);
        tvDaysUsed.setText(String.valueOf(numberOfDaysUsed));
        // The percentage is shown as the caller computed it, with one decimal, so 66.666 becomes
        // "66.7 %".
        float percentCompliantDays = getIntent().getFloatExtra("percentCompliantDays", 0F);
        tvDaysUsedPercentage.setText(String.format(Locale.getDefault(), "%.1f %%",
                percentCompliantDays));

        // Pass or fail comes only from the isCompliant extra, not from the counts above, and
        // defaults to failed.
        boolean isCompliant = getIntent().getBooleanExtra("isCompliant", false);
        if (isCompliant) {
            tvComplianceStatus.setText(R.string.passed);
            tvComplianceStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            tvComplianceStatus.setText(R.string.failed);
            tvComplianceStatus.setTextColor(getResources().getColor(R.color.red));
        }

        float avgPressure = getIntent().getFloatExtra("avgPressure", 0F);
        // Html.fromHtml renders any markup in the cmh20 unit string, and SPANNABLE keeps those
        // spans.
        tvAvgPressure.setText(Html.fromHtml(String.format(Locale.getDefault(),
                "%.1f %s", avgPressure, getResources().getString(R.string.cmh20))),
                TextView.BufferType.SPANNABLE);
        float ahIndex = getIntent().getFloatExtra("ahIndex", 0F);
        tvAvgAh.setText(String.format(Locale.getDefault(), "%.1f", ahIndex));

        // Treatment parameters
        Settings.enumTreatmentType eTreatmentType = (Settings.enumTreatmentType) getIntent().getSerializableExtra("eTreatmentType");
        txtTreatmentMode.setText(eTreatmentType.getValue(this));
        Settings.enumBreathType eBreathMode = (Settings.enumBreathType) getIntent().getSerializableExtra("eBreathMode");
        txtTreatmentZBreathe.setText(eBreathMode.getValue(this));
        // APAP shows its minimum and maximum pressure with a dash for fixed pressure; any other
        // treatment type takes the CPAP branch.
        if (eTreatmentType == Settings.enumTreatmentType.eAPAP) {
            tvCpapPressure.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.not_applicable_dash)));

            int APAPMinimumPressure = getIntent().getIntExtra("APAPMinimumPressure", 0);
            txtTreatmentMinPressure.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "%d %s", APAPMinimumPressure, getResources().getString(R.string.cmh20))),
                    TextView.BufferType.SPANNABLE);
            int APAPMaximumPressure = getIntent().getIntExtra("APAPMaximumPressure", 0);
            txtTreatmentMaxPressure.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "%d %s", APAPMaximumPressure, getResources().getString(R.string.cmh20))),
                    TextView.BufferType.SPANNABLE);
            int RampTime = getIntent().getIntExtra("RampTime", 0);
            txtTreatmentRampTime.setText(String.format(Locale.getDefault(), "%d %s", RampTime, getResources().getString(R.string.minutes_abbr)));
            float MinRampPressure = getIntent().getFloatExtra("MinRampPressure", 0F);
            txtTreatmentRampStartPressure.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "%.1f %s", MinRampPressure, getResources().getString(R.string.cmh20))),
                    TextView.BufferType.SPANNABLE);
        } else { // CPAP
            // CPAP shows one fixed pressure and dashes for minimum and maximum. Both branches fill
            // the ramp fields the same way.
            int CPAPPressure = getIntent().getIntExtra("CPAPPressure", 0);
            tvCpapPressure.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "%d %s", CPAPPressure, getResources().getString(R.string.cmh20))),
                    TextView.BufferType.SPANNABLE);

            txtTreatmentMinPressure.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.not_applicable_dash)));
            txtTreatmentMaxPressure.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.not_applicable_dash)));

            int RampTime = getIntent().getIntExtra("RampTime", 0);
            txtTreatmentRampTime.setText(String.format(Locale.getDefault(), "%d %s", RampTime, getResources().getString(R.string.minutes_abbr)));
            float MinRampPressure = getIntent().getFloatExtra("MinRampPressure", 0F);
            txtTreatmentRampStartPressure.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "%.1f %s", MinRampPressure, getResources().getString(R.string.cmh20))),
                    TextView.BufferType.SPANNABLE);
        }

        // The dialog is showing only if it was opened for a connected device above.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Formats with the default locale's separators, keeping at most two fraction digits and
     * dropping trailing zeros: 7.5 gives "7.5" and 8.0 gives "8".
     */
    public String roundOff(Float value) {
        DecimalFormat dFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        dFormat.setMaximumFractionDigits(2);
        return dFormat.format(value);
    }

    /**
     * Binds each field to its view in compliance_desc; this must run before getSetData or either
     * export.
     */
    private void initializeView() {
        svContent = findViewById(R.id.svContent);

        tvPName = findViewById(R.id.tv_p_name);
        tvReportDate = findViewById(R.id.tvReportDate);
        tvPId = findViewById(R.id.tvPId);
        tvDOB = findViewById(R.id.tvDOB);
        tvDataRange = findViewById(R.id.tvDataRange);
        tvTotalDays = findViewById(R.id.tvTotalDays);
        tvDaysUsed = findViewById(R.id.tvDaysUsed);
        tvCompliantDaysUsed = findViewById(R.id.tvCompliantDaysUsed);
        tvDaysUsedPercentage = findViewById(R.id.tvDaysUsedPercentage);
        tvHoursUsed = findViewById(R.id.tvHoursUsed);
        tvRequiredHoursPerDay = findViewById(R.id.tvRequiredHoursPerDay);
        tvRequiredPercentOfDays = findViewById(R.id.tvRequiredPercentOfDays);
        tvRequiredCompliantDays = findViewById(R.id.tvRequiredCompliantDays);
        tvTotalSleepHours = findViewById(R.id.tvTotalSleepHours);
        rl_total_sleep_hours = findViewById(R.id.rl_total_sleep_hours);
        tvRequiredPercentOfDaysLabel = findViewById(R.id.tvRequiredPercentOfDaysLabel);
        tvRequiredCompliantDaysLabel = findViewById(R.id.tvRequiredCompliantDaysLabel);
        tvRequiredDaysUsed = findViewById(R.id.tvRequiredDaysUsed);
        tvHoursPerDay = findViewById(R.id.tvHoursPerDay);
        tvTotalDaysAverage = findViewById(R.id.tvTotalDaysAverage);
        tvAvgAh = findViewById(R.id.tvAvgAh);
        tvAvgPressure = findViewById(R.id.tvAvgPressure);
        tvComplianceStatus = findViewById(R.id.tvComplianceStatus);
        txtSrNo = findViewById(R.id.txt_sr_no);
        txtTreatmentMode = findViewById(R.id.txt_treatment_mode);
        txtTreatmentMinPressure = findViewById(R.id.txt_treatment_min_pressure);
        txtTreatmentMaxPressure = findViewById(R.id.txt_treatment_max_pressure);
        tvCpapPressure = findViewById(R.id.txt_cpap_pressure);
        txtTreatmentRampTime = findViewById(R.id.txt_treatment_ramp_time);
        txtTreatmentRampStartPressure = findViewById(R.id.txt_treatment_ramp_start_pressure);
        txtTreatmentZBreathe = findViewById(R.id.txt_treatment_z_breathe);
    }

    /**
     * Hides the scan button and device list and shows the dark-tinted report icon and the share
     * icon. ivBluetooth is made visible and then hidden again, so it ends up GONE.
     */
    private void setToolbarData() {
        toolText.setText(getResources().getString(R.string.compliance_report));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivShare.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.reports));
        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(context.getResources().getDrawable(R.drawable.dummy_bluetooth));
    }

    /**
     * Each row closes the sheet. Send goes ahead only if storage permission is already held;
     * otherwise the permission request is raised and the send resumes in
     * onRequestPermissionsResult.
     */
    private void setClickOnSheetOptions() {
        ll_send_sheetView.setOnClickListener(v -> {
            if (isStoragePermissionGranted()) {
                sendDataEmail();
            }
            mBottomDialogNotificationAction.cancel();
        });
        ll_print_sheetView.setOnClickListener(v -> {
            printData();
            mBottomDialogNotificationAction.cancel();
        });
        ll_cancel_sheetView.setOnClickListener(v -> mBottomDialogNotificationAction.cancel());
    }

    /**
     * Fit scaling shrinks the double-size bitmap to the printable page while keeping its
     * proportions.
     */
    private void printData() {
        Bitmap bitmap = createBitmap();
        PrintHelper photoPrinter = new PrintHelper(context);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("droids.jpg - test print", bitmap);
    }

    /**
     * Renders the report at twice its laid-out size for sharper output: a 540x1800 child gives a
     * 1080x3600 ARGB_8888 bitmap, about 15.5 MB. Drawing the child directly captures its full
     * height, not just the scrolled-to part. colorPrimary is painted first, so transparent areas
     * take that colour.
     */
    private Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(svContent.getChildAt(0).getWidth() * 2, svContent.getChildAt(0).getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.scale(2, 2);
        c.drawColor(getResources().getColor(R.color.colorPrimary));
        svContent.getChildAt(0).draw(c);
        return bitmap;
    }

    /**
     * Builds a single page, numbered 1, whose size in PDF points equals the bitmap's pixel size,
     * then writes the file and opens a share intent for it.
     */
    private void sendDataEmail() {
        Bitmap bitmap = createBitmap();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // create a new document
        PdfDocument document = new PdfDocument();

        // create a page info with attributes
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();
        // create a new page from the PageInfo
        PdfDocument.Page page = document.startPage(pageInfo);

        // draw the bitmap onto the page canvas
        Canvas canvas = page.getCanvas();

        // Fills the page white before the bitmap is drawn over it.
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        canvas.drawPaint(paint);

        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        document.finishPage(page);

        // European names look like "<start> - <end> <today> <serial>.pdf" in yyyy-MMM-dd form,
        // using "0000" when the serial is blank or "-". Other builds use complianceReport_ plus a
        // minute-level timestamp, so two sends within the same minute write to the same file.
        String targetPdf;
        if (App.IS_EUROPE_COUNTRY) {
            String Serial_num;
            if (!TextUtils.isEmpty(txtSrNo.getText().toString()) && !txtSrNo.getText().toString().equals("-")) {
                Serial_num = txtSrNo.getText().toString();
            } else {
                Serial_num = "0000";
            }
            String report_name = df_yyyy_MMM_dd.format(startDate) + "-" + df_yyyy_MMM_dd.format(endDate) + " " + Alerts.currentDate(df_yyyy_MMM_dd) + " " + Serial_num;
            targetPdf = Environment.getExternalStorageDirectory().getPath() + "/" + report_name + ".pdf";
        } else {
            SimpleDateFormat dfDateTime = new SimpleDateFormat("dd_MMM_yyyy_hh_mm_a", Locale.getDefault());
            targetPdf = String.format("%s/complianceReport_%s.pdf", Environment.getExternalStorageDirectory().getPath(), dfDateTime.format(Calendar.getInstance().getTime()));
        }
        File filePath = new File(targetPdf);

        // try-with-resources closes the stream before the file is shared.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            // An IOException is logged, and nothing is shared.
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            document.close();
            return;
        }

        // FileProvider.getUriForFile needs a provider declared with this authority whose paths
        // cover the file. The read-grant flag lets the receiving app open that content URI.
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, " ");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.soldazo.nitelog.provider", filePath));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Closed only after the page has been written to the file and the share intent started.
        document.close();
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns true. On 23 and above it
     * requests both storage permissions when neither is granted and returns false, leaving the
     * caller to wait for the callback.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_WRITE_STORAGE_PERMISSION);
                return false;
            } else {
                return true;
            }
        } else { //permission is automatically granted on devices lower than android M
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the write permission because it comes first
        // in the request array.
        if (requestCode == REQUEST_READ_WRITE_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendDataEmail();
        }
    }

    /**
     * Dismisses any open dialog as the activity finishes and reports RESULT_CANCELED with an empty
     * intent.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Intent i = new Intent();
        setResult(Activity.RESULT_CANCELED, i);
        finish();
    }
}
