package com.soldazo.nitelog;

import android.app.Activity;
import android.widget.TextView;

import com.soldazo.nitelog.dashboard.ComplianceReportDesc;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.Z1Constant;

import org.junit.Test;

import java.util.Calendar;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;

public class ComplianceReportTest extends AppTestBase {

    private static final String SERIAL = "Z1-0042";

    /** Stores hourly sleep, AH and pressure records of one night per entry, and two treatment starts. */
    private static void storeRecords() {
        LinkedList<GraphModel> records = new LinkedList<>();
        int[][] nights = {{7, 5}, {4, 8}, {3, 7}, {2, 6}, {1, 2}}; // {days ago, hours slept}
        for (int[] night : nights) {
            for (int hour = 1; hour <= night[1]; hour++) {
                Calendar at = day(night[0], 22 + hour);
                records.add(record(Z1Constant.STAT_USAGE_BREATH, at, 10, 10, 10, 10, 10, 10));
                records.add(record(Z1Constant.APNEA_HYPOPNEA, at, 1, night[1] == 8 ? 1 : 0, 0, 0, 0, 0));
                records.add(record(Z1Constant.STAT_PRESSURE, at, 105, 105, 105, 105, 105, 105));
            }
        }
        records.add(record(Z1Constant.START_TREATMENT, day(10, 21), 0, 0, 90, 0, 0, 0));
        GraphModel apap = record(Z1Constant.START_TREATMENT, day(4, 21), 1, 2, 100, 150, 50, 0);
        apap.getBytesArray()[14] = 15;
        apap.getBytesArray()[15] = 45;
        records.add(apap);
        LocalHelper.getInstance(App.getContext()).storeGraphData(records, SERIAL);
    }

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

    private static void storeEuInstall(String dateOfBirth) {
        prefs().saveData(App.getContext(), "country", "Central European Standard Time");
        prefs().savePreferenceBooleanData(App.getContext(), "is_eu_country", true);
        prefs().saveData(App.getContext(), "welcomeCheck", "checked");
        prefs().saveData(App.getContext(), SharedPreferenceKey.DOB_KEY, dateOfBirth);
    }

    /** From the app's start: Dashboard, then the drawer's compliance report entry. */
    private static ComplianceReport openReportScreen() {
        Activity dashboard = launchApp();
        dashboard.findViewById(R.id.ivMenuStart).performClick();
        dashboard.findViewById(R.id.nav_compliance_report).performClick();
        return (ComplianceReport) next(dashboard);
    }

    private static ComplianceReportDesc submit(ComplianceReport screen) {
        screen.findViewById(R.id.tvSubmit).performClick();
        return (ComplianceReportDesc) next(screen);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sevenDayReportShowsUsageAveragesAndTreatmentFromTheRecords() {
        storeEuInstall("01-Jan-1960");
        prefs().saveData(App.getContext(), SharedPreferenceKey.FIRST_NAME, "Ann");
        prefs().saveData(App.getContext(), SharedPreferenceKey.LAST_NAME, "Lee");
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
        assertEquals("4", text(report, R.id.tvDaysUsed));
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
        assertEquals("--", text(report, R.id.txt_cpap_pressure));
        assertEquals("5 cmH2O", text(report, R.id.txt_treatment_min_pressure));
        assertEquals("15 cmH2O", text(report, R.id.txt_treatment_max_pressure));
        assertEquals("15 min", text(report, R.id.txt_treatment_ramp_time));
        assertEquals("4.5 cmH2O", text(report, R.id.txt_treatment_ramp_start_pressure));
    }
}
