/*
 * Walks the app from launch under Robolectric along the EU path: Welcome_EU, Signup_EU, the
 * Dashboard's drawer and the screens it opens, plus how launching routes a non-EU install. The
 * private helpers build on each other: signupEu ticks consent on the launched welcome screen,
 * dashboardEu skips the signup, and fromDrawer opens the menu and taps one item, each returning
 * the screen that opens next. Alert dialogs are read through ShadowDialog, stored values through
 * prefs() and the local database through LocalHelper. Each click idles the main looper, so the
 * work it posts has run before the next step.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.soldazo.nitelog.basic.Help;
import com.soldazo.nitelog.basic.TermsCondition;
import com.soldazo.nitelog.basic.Welcome;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.dashboard.PairedDevices;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.login_signup.ChooseAccount;
import com.soldazo.nitelog.login_signup.Signup_EU;
import com.soldazo.nitelog.model.PairedDevicesModel;
import com.soldazo.nitelog.operatingmode.OperatingMode;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs from the app's start: Splash's routes, the EU onboarding, the drawer and the plain screens it opens. */
public class StartJobsTest extends AppTestBase {

    /**
     * Runs the view's click and then idle(0), so the work the click posts has run before the
     * caller checks the result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Sets the text without idling; the click that follows does the idling.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message of the latest dialog and fails if no dialog is open or it was dismissed;
     * this relies on the dialog putting its text in android.R.id.message, as an AlertDialog does.
     */
    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no alert is showing", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A null here, read from the application's shadow, is what the tests take to mean that the
     * last click started no activity.
     */
    private static void assertNothingOpened() {
        assertNull(shadowOf(App.mInstance).getNextStartedActivity());
    }

    /**
     * A fresh install launches at Welcome_EU, and ticking the check box before Continue is what
     * lets it open Signup_EU.
     */
    private static Activity signupEu() {
        Activity welcome = launchApp();
        click(welcome, R.id.ivCheck);
        click(welcome, R.id.tvContinue);
        return next(welcome);
    }

    /**
     * Skipping signup leaves the profile unfilled and opens Dashboard, which is where the drawer
     * tests start.
     */
    private static Activity dashboardEu() {
        Activity signup = signupEu();
        click(signup, R.id.skip);
        return next(signup);
    }

    /**
     * Taps the item right after the menu button without waiting for the drawer to slide open;
     * drawerOpensEachOfItsScreens shows the wait that is needed to see it fully open.
     */
    private static Activity fromDrawer(Activity screen, int item) {
        click(screen, R.id.ivMenuStart);
        click(screen, item);
        return next(screen);
    }

    /**
     * confirmDate answers the date dialog that the field opens; with year 1985, month 3 and day 9
     * the stored text is 09-Mar-1985, so months here count from 1.
     */
    private static void pickDate(Activity activity, int field, int year, int month, int day) {
        click(activity, field);
        confirmDate(year, month, day);
    }

    @Test
    public void welcomeEuContinuesToSignupOnlyWhenTicked() {
        Activity welcome = launchApp();
        click(welcome, R.id.tvContinue);
        // Continue without the tick raises the terms alert and opens no screen.
        assertEquals(welcome.getString(R.string.validation_terms_policy), alertMessage());
        assertNothingOpened();

        click(welcome, R.id.ivCheck);
        click(welcome, R.id.tvContinue);
        assertEquals(Signup_EU.class, next(welcome).getClass());
        // After consent, a new launch goes straight to Dashboard, even though signup was never
        // finished.
        assertEquals(Dashboard.class, launchApp().getClass());
    }

    @Test
    public void welcomeEuLinksOpenTheTermsAndThePrivacyPolicy() {
        Activity welcome = launchApp();
        TextView links = welcome.findViewById(R.id.tvTermsPrivacy);
        // The terms text is a Spanned holding two ClickableSpans; the loop takes the first as the
        // terms and the second as the privacy policy, in the order getSpans returns them.
        Spanned text = (Spanned) links.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] urls = {welcome.getString(R.string.url_terms), welcome.getString(R.string.url_privacy_policy)};
        for (int i = 0; i < 2; i++) {
            // Calling onClick on the span acts as a tap on its words, and each tap opens a
            // TermsCondition screen of its own.
            spans[i].onClick(links);
            Activity terms = next(welcome);
            assertEquals(TermsCondition.class, terms.getClass());
            // getLastLoadedUrl reads what the web view was asked to load, so no network is needed.
            assertEquals(urls[i], shadowOf((WebView) terms.findViewById(R.id.webDesc)).getLastLoadedUrl());
        }
    }

    @Test
    public void signupEuSavesTheProfileAndOpensTheDashboard() {
        Activity signup = signupEu();
        type(signup, R.id.firstname, "Anna");
        type(signup, R.id.lastname, "Berg");
        pickDate(signup, R.id.tvDob, 1985, 3, 9);
        type(signup, R.id.mobile, "46701234567");
        type(signup, R.id.etPatientId, "P-17");
        click(signup, R.id.submit);

        assertEquals(Dashboard.class, next(signup).getClass());
        assertEquals("Anna", prefs().getPreferenceData(signup, SharedPreferenceKey.FIRST_NAME));
        assertEquals("Berg", prefs().getPreferenceData(signup, SharedPreferenceKey.LAST_NAME));
        // The date is stored as day, short month name and year: day 9 becomes 09 and month 3
        // becomes Mar.
        assertEquals("09-Mar-1985", prefs().getPreferenceData(signup, SharedPreferenceKey.DOB_KEY));
        assertEquals("46701234567", prefs().getPreferenceData(signup, SharedPreferenceKey.PHONENUMBER));
        assertEquals("P-17", prefs().getPreferenceData(signup, SharedPreferenceKey.PATIENT_KEY));
        // PROFILE_FILLED is the flag that the skip test finds false.
        assertTrue(prefs().getPreferenceBooleanData(signup, SharedPreferenceKey.PROFILE_FILLED));
    }

    @Test
    public void signupEuRefusesAnEmptyFirstName() {
        Activity signup = signupEu();
        // Two spaces count as an empty first name, so the check trims the text before testing it.
        type(signup, R.id.firstname, "  ");
        type(signup, R.id.lastname, "Berg");
        pickDate(signup, R.id.tvDob, 1985, 3, 9);
        click(signup, R.id.submit);

        assertEquals(signup.getString(R.string.error_msg_first_name), alertMessage());
        assertNothingOpened();
        // LAST_NAME is null, not empty: the refused submit wrote nothing, while Skip in the next
        // test writes empty strings.
        assertNull(prefs().getPreferenceData(signup, SharedPreferenceKey.LAST_NAME));
    }

    @Test
    public void signupEuSkipOpensTheDashboard() {
        Activity signup = signupEu();
        click(signup, R.id.skip);
        assertEquals(Dashboard.class, next(signup).getClass());
        // Skip stores an empty first name rather than leaving the key unset.
        assertEquals("", prefs().getPreferenceData(signup, SharedPreferenceKey.FIRST_NAME));
        assertFalse(prefs().getPreferenceBooleanData(signup, SharedPreferenceKey.PROFILE_FILLED));
    }

    @Test
    public void splashRoutesANonEuInstallByItsStoredIdAndConsent() {
        storeNonEuInstall();
        Activity welcome = launchApp();
        assertEquals(Welcome.class, welcome.getClass());

        // Only the tick is needed here, with no Continue, for a relaunch to route to
        // ChooseAccount.
        click(welcome, R.id.ivCheck);
        assertEquals(ChooseAccount.class, launchApp().getClass());

        // An empty stored ID sends the launch back to Welcome, despite the earlier tick.
        prefs().saveData(App.getContext(), SharedPreferenceKey.ID, "");
        assertEquals(Welcome.class, launchApp().getClass());

        // A non-empty ID opens Dashboard, whose drawer then gives the non-EU Profile rather than
        // Profile_EU.
        prefs().saveData(App.getContext(), SharedPreferenceKey.ID, "user-1");
        Activity dashboard = launchApp();
        assertEquals(Dashboard.class, dashboard.getClass());
        assertEquals(Profile.class, fromDrawer(dashboard, R.id.nav_profile).getClass());
    }

    @Test
    public void drawerOpensEachOfItsScreens() {
        // The cast to CommonBluetooth gives access to its drawer field.
        CommonBluetooth dashboard = (CommonBluetooth) dashboardEu();
        click(dashboard, R.id.ivMenuStart);
        // Idling 1000 ms and then calling computeScroll lets the drawer's slide run to its end,
        // after which isDrawerOpen reports true.
        idle(1000);
        dashboard.drawer.computeScroll();
        idle(0);
        assertTrue(dashboard.drawer.isDrawerOpen(Gravity.START));

        // The two arrays pair by index; both the about item and the privacy item open AboutUs,
        // which shows a different page for each in aboutUsShowsThePageOrTextOfEachExtra.
        int[] items = {R.id.nav_dashboard, R.id.nav_compliance_report, R.id.nav_profile, R.id.nav_paired_devices,
                R.id.nav_operating_mode, R.id.nav_help, R.id.nav_about_us, R.id.nav_privacy};
        Class<?>[] screens = {Dashboard.class, ComplianceReport.class, Profile_EU.class, PairedDevices.class,
                OperatingMode.class, Help.class, AboutUs.class, AboutUs.class};
        // Each item is tapped from the same dashboard, and fromDrawer opens the menu again each
        // time.
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i], fromDrawer(dashboard, items[i]).getClass());
        }
    }

    @Test
    public void pairedDevicesListsEachStoredMacOnce() {
        Activity dashboard = dashboardEu();
        fromDrawer(dashboard, R.id.nav_paired_devices);
        // With no paired devices stored, opening the list shows an alert instead of an empty list.
        assertEquals(dashboard.getString(R.string.no_paired_device), alertMessage());

        // Three entries with only two distinct MACs: the duplicate 00:11 is listed once, which
        // gives 2 rows.
        LocalHelper.getInstance(dashboard).storePairedDevicesList(new ArrayList<>(Arrays.asList(
                new PairedDevicesModel("00:11", "Z1 bedroom"), new PairedDevicesModel("00:22", "Z1 travel"),
                new PairedDevicesModel("00:11", "Z1 bedroom"))));
        Activity list = fromDrawer(dashboard, R.id.nav_paired_devices);
        RecyclerView rows = list.findViewById(R.id.rvTime);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The first row shows its name with a different prefix from the one stored, so the name is
        // rewritten for display.
        assertEquals("Soldazo bedroom", ((TextView) rows.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
    }

    @Test
    public void aboutUsShowsThePageOrTextOfEachExtra() {
        Activity dashboard = dashboardEu();
        int[] items = {R.id.nav_about_us, R.id.nav_privacy};
        // Each row pairs a toolbar title with the URL the web view loads; the privacy item loads
        // the terms URL under the terms_privacy title.
        int[][] pages = {{R.string.about, R.string.url_about_us}, {R.string.terms_privacy, R.string.url_terms}};
        for (int i = 0; i < items.length; i++) {
            CommonBluetooth about = (CommonBluetooth) fromDrawer(dashboard, items[i]);
            assertEquals(about.getString(pages[i][0]), about.toolText.getText().toString());
            assertEquals(View.VISIBLE, about.findViewById(R.id.fl_web).getVisibility());
            assertEquals(about.getString(pages[i][1]), shadowOf((WebView) about.findViewById(R.id.webDesc)).getLastLoadedUrl());
        }

        // Each key is sent as an extra whose value is the key itself; AboutUs then shows a title
        // and a help text and hides the web view.
        String[] extras = {"OperationMode", "Z-Breathe", "RampTime", "RampPressure", "auto", "SleepStartTime"};
        int[][] texts = {{R.string.operation_mode, R.string.help_operation_mode}, {R.string.z_breathe, R.string.help_z_breathe},
                {R.string.ramp_time, R.string.help_ramp_time}, {R.string.ramp_pressure, R.string.help_ramp_pressure},
                {R.string.auto_start, R.string.help_auto}, {R.string.sleep_start_time, R.string.help_sleep_start_time}};
        for (int i = 0; i < extras.length; i++) {
            // start opens AboutUs straight from an intent built on the dashboard, without going
            // through the drawer.
            CommonBluetooth about = (CommonBluetooth) start(new Intent(dashboard, AboutUs.class).putExtra(extras[i], extras[i]));
            assertEquals(about.getString(texts[i][0]), about.toolText.getText().toString());
            assertEquals(View.GONE, about.findViewById(R.id.fl_web).getVisibility());
            // The expected text is the help string run through Html.fromHtml, which matches what
            // tvDesc shows once the markup is rendered.
            assertEquals(Html.fromHtml(about.getString(texts[i][1])).toString(), text(about, R.id.tvDesc));
        }
    }

    @Test
    public void profileEuSavesAndDeletesTheLocalProfile() {
        Activity dashboard = dashboardEu();
        Activity profile = fromDrawer(dashboard, R.id.nav_profile);
        type(profile, R.id.etFirstName, "Anna");
        type(profile, R.id.etLastName, "Berg");
        pickDate(profile, R.id.etDOB, 1985, 3, 9);
        type(profile, R.id.phone, "46701234567");
        type(profile, R.id.etPatinetId, "P-17");
        click(profile, R.id.submit);
        // Submit shows a saved alert, and its positive button, android.R.id.button1, closes
        // Profile_EU.
        assertEquals(profile.getString(R.string.saved), alertMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(0);
        assertTrue(profile.isFinishing());
        // nav_username, the drawer's user name, now shows the first and last names joined by a
        // space.
        assertEquals("Anna Berg", text(profile, R.id.nav_username));
        assertEquals("09-Mar-1985", prefs().getPreferenceData(profile, SharedPreferenceKey.DOB_KEY));
        assertEquals("P-17", prefs().getPreferenceData(profile, SharedPreferenceKey.PATIENT_KEY));

        // One stored graph record is enough to lock the name fields of the next Profile_EU that
        // opens.
        LocalHelper.getInstance(dashboard).storeServerData(new LinkedList<>(Arrays.asList(
                new GraphModel(new byte[8], 1, 1000, "Z1-A"))));
        profile = fromDrawer(dashboard, R.id.nav_profile);
        assertEquals("46701234567", text(profile, R.id.phone));
        assertFalse(profile.findViewById(R.id.etFirstName).isEnabled());

        // Delete sets the fields and the stored profile keys back to empty strings, unlocks the
        // fields and empties the stored graph data.
        click(profile, R.id.delete);
        assertEquals("", text(profile, R.id.etFirstName));
        assertTrue(((EditText) profile.findViewById(R.id.etFirstName)).isEnabled());
        assertEquals("", prefs().getPreferenceData(profile, SharedPreferenceKey.FIRST_NAME));
        assertEquals("", prefs().getPreferenceData(profile, SharedPreferenceKey.PHONENUMBER));
        assertFalse(prefs().getPreferenceBooleanData(profile, SharedPreferenceKey.PROFILE_FILLED));
        assertTrue(LocalHelper.getInstance(dashboard).getGraphData().isEmpty());
    }
}
