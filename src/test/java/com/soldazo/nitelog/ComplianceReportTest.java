/*
 * Robolectric tests that seed the app's local database and preferences, walk from the dashboard
 * drawer to the compliance report screen, submit it and check the figures and treatment settings
 * the report shows. storeRecords builds raw 16-byte records through record and day, so every
 * expected number traces back to one data set: four nights inside a seven-day range totalling 23
 * hours. Other tests pick report parameters from popup lists, follow the EU profile prompt, and
 * drive the report's share sheet. There a shadow print manager captures the print job, and the
 * send path is checked down to the PDF file behind the content URI.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soldazo.nitelog.dashboard.ComplianceReportDesc;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.host.ShadowPdfDocument;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.Z1Constant;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComplianceReportTest extends AppTestBase {

    /**
     * Written into every record and passed with the stored batch; the first test expects it back
     * on the report.
     */
    private static final String SERIAL = "Z1-0042";

    /** Stores hourly sleep, AH and pressure records of one night per entry, and two treatment starts. */
    private static void storeRecords() {
        LinkedList<GraphModel> records = new LinkedList<>();
        // The assertions count four used days in a seven-day range, so only the nights of 4, 3, 2
        // and 1 days ago count: 8 + 7 + 6 + 2 = 23 hours.
        int[][] nights = {{7, 5}, {4, 8}, {3, 7}, {2, 6}, {1, 2}}; // {days ago, hours slept}
        for (int[] night : nights) {
            for (int hour = 1; hour <= night[1]; hour++) {
                // The hour may exceed 23: day(4, 24) is midnight three days ago, because day adds
                // it to the start of the day.
                Calendar at = day(night[0], 22 + hour);
                // Six slots of 10 give 60 sleep minutes for each hour record.
                records.add(record(Z1Constant.STAT_USAGE_BREATH, at, 10, 10, 10, 10, 10, 10));
                // One event per hour, two on the 8-hour night: 16 + 7 + 6 + 2 = 31 events over 23
                // hours, the 1.3 average the first test expects.
                records.add(record(Z1Constant.APNEA_HYPOPNEA, at, 1, night[1] == 8 ? 1 : 0, 0, 0, 0, 0));
                // Every slot is 105, which the report shows as 10.5 cmH2O.
                records.add(record(Z1Constant.STAT_PRESSURE, at, 105, 105, 105, 105, 105, 105));
            }
        }
        // An older treatment start; the report is expected to show the settings of the later one
        // below.
        records.add(record(Z1Constant.START_TREATMENT, day(10, 21), 0, 0, 90, 0, 0, 0));
        // Mode 1 and breath 2 read back as APAP and Z-Breathe 3; 150 and 50 become the 15 and 5
        // cmH2O maximum and minimum the first test expects.
        GraphModel apap = record(Z1Constant.START_TREATMENT, day(4, 21), 1, 2, 100, 150, 50, 0);
        // Bytes 14 and 15 lie past what record fills; the report expects them as a 15 min ramp and
        // a 4.5 cmH2O ramp start.
        apap.getBytesArray()[14] = 15;
        apap.getBytesArray()[15] = 45;
        records.add(apap);
        // The whole batch is stored in one call under SERIAL.
        LocalHelper.getInstance(App.getContext()).storeGraphData(records, SERIAL);
    }

    /**
     * Midnight of the day daysAgo before today, moved forward by hour; Calendar's add carries 24
     * or more hours into the next day.
     */
    private static Calendar day(int daysAgo, int hour) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.DATE, -daysAgo);
        at.add(Calendar.HOUR_OF_DAY, hour);
        return at;
    }

    /**
     * Builds the 16-byte layout: type, length 16, up to six slot values from byte 2, then the
     * 1-based month, day, two-digit year and hour at bytes 8 to 11. Each value is cast to a byte,
     * so any above 127 is stored negative, and more than 14 values overrun the array.
     */
    private static GraphModel record(int type, Calendar at, int... from2) {
        byte[] bytes = new byte[16];
        bytes[0] = (byte) type;
        bytes[1] = 16;
        for (int i = 0; i < from2.length; i++) {
            bytes[2 + i] = (byte) from2[i];
        }
        bytes[8] = (byte) (at.get(Calendar.MONTH) + 1);
        bytes[9] = (byte) at.get(Calendar.DAY_OF_MONTH);
        bytes[10] = (byte) (at.get(Calendar.YEAR) - 2000);
        bytes[11] = (byte) at.get(Calendar.HOUR_OF_DAY);
        return new GraphModel(bytes, type, at.getTimeInMillis(), SERIAL);
    }

    /**
     * Preferences for an EU install: the time zone name, the EU flag and the welcome marker.
     */
    private static void storeEuInstall() {
        prefs().saveData(App.getContext(), "country", "Central European Standard Time");
        prefs().savePreferenceBooleanData(App.getContext(), "is_eu_country", true);
        prefs().saveData(App.getContext(), "welcomeCheck", "checked");
    }

    /** From the app's start: Dashboard, then the drawer's compliance report entry. */
    private static ComplianceReport openReportScreen() {
        // The drawer is opened from the menu icon before its report entry can be tapped.
        Activity dashboard = launchApp();
        dashboard.findViewById(R.id.ivMenuStart).performClick();
        dashboard.findViewById(R.id.nav_compliance_report).performClick();
        // The cast fails the test if the drawer entry started anything other than the report
        // screen.
        return (ComplianceReport) next(dashboard);
    }

    /**
     * Submit is expected to start the report screen, whose text views the tests then read.
     */
    private static ComplianceReportDesc submit(ComplianceReport screen) {
        screen.findViewById(R.id.tvSubmit).performClick();
        return (ComplianceReportDesc) next(screen);
    }

    /** Opens a parameter's popup list from its row and taps the entry that shows the value. */
    private static void pick(Activity screen, int rowId, int value) {
        screen.findViewById(rowId).performClick();
        idle(0);
        // Each row click opens a fresh dialog, so the latest dialog holds this row's list.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems);
        // Entries are taken to run from 1 in steps of one, so value sits at position value - 1;
        // scrolling and idling first binds that row, since findViewHolderForAdapterPosition gives
        // null for a row not laid out.
        list.scrollToPosition(value - 1);
        idle(0);
        TextView row = list.findViewHolderForAdapterPosition(value - 1).itemView.findViewById(R.id.tvRange);
        // Guards the position assumption: a list with another start fails here instead of picking
        // a wrong value.
        assertEquals(String.valueOf(value), row.getText().toString());
        row.performClick();
        idle(0);
    }

    private static String text(Activity activity, int id) {
        // Only for TextView ids; any other view throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sevenDayReportShowsUsageAveragesAndTreatmentFromTheRecords() {
        storeEuInstall();
        prefs().saveData(App.getContext(), SharedPreferenceKey.DOB_KEY, "01-Jan-1960");
        prefs().saveData(App.getContext(), SharedPreferenceKey.FIRST_NAME, "Ann");
        prefs().saveData(App.getContext(), SharedPreferenceKey.LAST_NAME, "Lee");
        // Thresholds: a seven-day range, at least 4 hours a night and at least 3 such nights,
        // judged by count since UseNumDaysThreshold is true.
        prefs().savePreferenceIntegerData(App.getContext(), "NumberOfDaysInComplianceRange", 7);
        prefs().savePreferenceIntegerData(App.getContext(), "MinimumSleepHoursPerDay", 4);
        prefs().savePreferenceIntegerData(App.getContext(), "MinimumNumberOfCompliantDays", 3);
        prefs().savePreferenceBooleanData(App.getContext(), "UseNumDaysThreshold", true);
        storeRecords();

        ComplianceReportDesc report = submit(openReportScreen());

        assertEquals("Ann Lee", text(report, R.id.tv_p_name));
        assertEquals("01-Jan-1960", text(report, R.id.tvDOB));
        assertEquals(SERIAL, text(report, R.id.txt_sr_no));
        assertEquals("7", text(report, R.id.tvTotalDays));
        // Seven days in range, of which four hold records.
        assertEquals("4", text(report, R.id.tvDaysUsed));
        // Nights of 8, 7 and 6 hours reach the 4-hour minimum; 3 of 7 days is 42.9 %, while Passed
        // below rests on the count threshold of 3.
        assertEquals("3", text(report, R.id.tvCompliantDaysUsed));
        assertEquals("42.9 %", text(report, R.id.tvDaysUsedPercentage));
        assertEquals("23", text(report, R.id.tvTotalSleepHours));
        assertEquals(">=4", text(report, R.id.tvRequiredHoursPerDay));
        assertEquals(">=3", text(report, R.id.tvRequiredCompliantDays));
        assertEquals("Passed", text(report, R.id.tvComplianceStatus));
        assertEquals("1.3", text(report, R.id.tvAvgAh));
        assertEquals("10.5 cmH2O", text(report, R.id.tvAvgPressure));
        assertEquals(report.getString(R.string.apap), text(report, R.id.txt_treatment_mode));
        assertEquals(report.getString(R.string.z_breathe_3), text(report, R.id.txt_treatment_z_breathe));
        // In APAP mode the CPAP pressure is shown as dashes, though the record holds 100 there.
        assertEquals("--", text(report, R.id.txt_cpap_pressure));
        assertEquals("5 cmH2O", text(report, R.id.txt_treatment_min_pressure));
        assertEquals("15 cmH2O", text(report, R.id.txt_treatment_max_pressure));
        assertEquals("15 min", text(report, R.id.txt_treatment_ramp_time));
        assertEquals("4.5 cmH2O", text(report, R.id.txt_treatment_ramp_start_pressure));
    }

    @Test
    public void pickedParametersAreStoredAndUsedByTheNextReport() {
        storeNonEuInstall();
        prefs().saveData(App.getContext(), SharedPreferenceKey.ID, "user-1");
        storeRecords();
        ComplianceReport screen = openReportScreen();

        pick(screen, R.id.llDaysInRange, 7);
        // the stored day-count threshold (10 by default) comes down to the 7 days of the range
        assertEquals(7, prefs().getPreferenceIntegerData(screen, "MinimumNumberOfCompliantDays"));
        pick(screen, R.id.llMinHours, 6);
        // The switch turns the threshold from a day count to a percent of days, so the next list
        // picks a percent.
        screen.findViewById(R.id.iv_min_percent_of_days_radio_switch).performClick();
        pick(screen, R.id.ll_min_days_or_percent, 50);

        assertEquals(7, prefs().getPreferenceIntegerData(screen, "NumberOfDaysInComplianceRange"));
        assertEquals(6, prefs().getPreferenceIntegerData(screen, "MinimumSleepHoursPerDay"));
        assertEquals(50, prefs().getPreferenceIntegerData(screen, "MinimumPercentOfCompliantDays"));
        // False marks the percent threshold as the one in use.
        assertFalse(prefs().getPreferenceBooleanData(screen, "UseNumDaysThreshold"));
        assertEquals("50 %", text(screen, R.id.tv_min_days_or_percent));

        // the nights of 8, 7 and 6 hours meet the minimum of 6, the one of 2 hours does not
        ComplianceReportDesc report = submit(screen);
        assertEquals("7", text(report, R.id.tvTotalDays));
        assertEquals("4", text(report, R.id.tvDaysUsed));
        assertEquals("3", text(report, R.id.tvCompliantDaysUsed));
        assertEquals("42.9 %", text(report, R.id.tvDaysUsedPercentage));
        assertEquals("6", text(report, R.id.tvRequiredHoursPerDay));
        assertEquals("50 %", text(report, R.id.tvRequiredPercentOfDays));
        // With the percent threshold the count field is hidden but keeps its space, and the total
        // sleep hours row is removed.
        assertEquals(View.VISIBLE, report.findViewById(R.id.tvRequiredPercentOfDays).getVisibility());
        assertEquals(View.INVISIBLE, report.findViewById(R.id.tvRequiredCompliantDays).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.rl_total_sleep_hours).getVisibility());
        // 42.9 % of days falls short of the 50 % required.
        assertEquals("Failed", text(report, R.id.tvComplianceStatus));
    }

    @Test
    public void euWithoutDateOfBirthIsOfferedTheProfile() {
        storeEuInstall();
        ComplianceReport screen = openReportScreen();

        // No date of birth is stored, so opening the report raises the profile prompt at once.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.update_profile_for_compliance_report_desc), shadowOf(offer).getMessage().toString());
        // The positive button is expected to finish the report screen and start the EU profile
        // screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        assertTrue(screen.isFinishing());
        assertEquals(Profile_EU.class, next(screen).getClass());
    }

    /** Stands in for the system print service: keeps the job that the app hands over. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read what the app handed over after the click.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }

    /**
     * Shared setup for the share tests: a non-EU user with an id, the same records, a submitted
     * report and its bottom sheet open.
     */
    private static ComplianceReportDesc openShareSheetOfAReport() {
        storeNonEuInstall();
        prefs().saveData(App.getContext(), SharedPreferenceKey.ID, "user-1");
        storeRecords();
        ComplianceReportDesc report = submit(openReportScreen());
        report.findViewById(R.id.ivShare).performClick();
        idle(0);
        assertTrue(report.mBottomDialogNotificationAction.isShowing());
        return report;
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printHandsABitmapOfTheReportToThePrintManager() {
        ComplianceReportDesc report = openShareSheetOfAReport();
        report.mBottomDialogNotificationAction.findViewById(R.id.ll_print_sheetView).performClick();
        idle(0);

        // Choosing print closes the sheet as it hands off the job.
        assertFalse(report.mBottomDialogNotificationAction.isShowing());
        assertNotNull(RecordingPrintManager.jobName);
        // Reads the adapter's mBitmap field by reflection to get the image given to the print
        // manager.
        Bitmap printed = ReflectionHelpers.getField(RecordingPrintManager.adapter, "mBitmap");
        View content = ((ScrollView) report.findViewById(R.id.svContent)).getChildAt(0);
        // Twice the width and height of the scroll view's content child, so the full report is
        // rendered at double scale.
        assertEquals(content.getWidth() * 2, printed.getWidth());
        assertEquals(content.getHeight() * 2, printed.getHeight());
        int[] pixels = new int[printed.getWidth() * printed.getHeight()];
        printed.getPixels(pixels, 0, printed.getWidth(), 0, 0, printed.getWidth(), printed.getHeight());
        // Native graphics mode gives real pixels; a pure black one shows text was drawn, not an
        // empty bitmap.
        assertTrue("the report's text is drawn", IntStream.of(pixels).anyMatch(pixel -> pixel == Color.BLACK));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareAsksForStorageThenSendsAPdfOfTheReportByContentUri() throws Exception {
        ComplianceReportDesc report = openShareSheetOfAReport();
        report.mBottomDialogNotificationAction.findViewById(R.id.ll_send_sheetView).performClick();
        // Tapping send first asks for storage permissions; Robolectric records the request and
        // shows it as a started permission activity.
        ShadowActivity.PermissionsRequest request = shadowOf(report).getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(report).getNextStartedActivity().getAction());

        // Both permissions are granted in the shadow before the callback, so a check of the
        // granted state inside it also passes.
        shadowOf(report.getApplication()).grantPermissions(request.requestedPermissions);
        report.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent send = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app can read the file only through this grant flag on the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.soldazo.nitelog.provider", stream.getAuthority());
        assertEquals("external_files", stream.getPathSegments().get(0));
        // The URI's last segment is the file name under external storage, where the PDF was
        // written.
        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), stream.getLastPathSegment()).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        View content = ((ScrollView) report.findViewById(R.id.svContent)).getChildAt(0);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            // The page is twice the content width, the same scale as the print bitmap.
            assertEquals(content.getWidth() * 2, document.getPage(0).getMediaBox().getWidth(), 0f);
        }
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void euReportOpenedWithoutDatesIsStillShared() {
        storeEuInstall();
        launchApp();
        // Started with no extras instead of through the report form, so the share must work
        // without the form's values.
        ComplianceReportDesc report = (ComplianceReportDesc) start(new Intent(App.getContext(), ComplianceReportDesc.class));
        // Granting beforehand lets share go straight to sending without a permission request.
        shadowOf(report.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        report.findViewById(R.id.ivShare).performClick();
        report.mBottomDialogNotificationAction.findViewById(R.id.ll_send_sheetView).performClick();

        assertEquals(Intent.ACTION_SEND, shadowOf(report).getNextStartedActivity().getAction());
    }
}
