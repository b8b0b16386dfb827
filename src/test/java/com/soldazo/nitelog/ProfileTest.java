/*
 * Drives the non-EU account screens under Robolectric: each test logs a registered user in, opens
 * Profile from the dashboard's drawer and then works Edit or ChangePassword through their fields
 * and dialogs. Results are checked in two places: in the account store from userStore(), under
 * keys made of the email plus an attribute or password suffix, and in the texts that a newly
 * opened Profile shows. A verification code is read with deliveredCode only after the screen that
 * asks for it has run, so each test must trigger the request before it reads the code. The two
 * static helpers at the end give every test the same way in.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.content.DialogInterface;

import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.login_signup.Login;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.soldazo.nitelog.AccountsTest.EMAIL;
import static com.soldazo.nitelog.AccountsTest.PASSWORD;
import static com.soldazo.nitelog.AccountsTest.click;
import static com.soldazo.nitelog.AccountsTest.logIn;
import static com.soldazo.nitelog.AccountsTest.message;
import static com.soldazo.nitelog.AccountsTest.press;
import static com.soldazo.nitelog.AccountsTest.registered;
import static com.soldazo.nitelog.AccountsTest.string;
import static com.soldazo.nitelog.AccountsTest.text;
import static com.soldazo.nitelog.AccountsTest.type;
import static com.soldazo.nitelog.AccountsTest.userStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, Edit and ChangePassword outside the EU, reached from the drawer after a login. */
public class ProfileTest extends AppTestBase {

    @Test
    public void editChangesTheNameAndThePhoneThatProfileShows() {
        Activity dashboard = loggedIn();
        Activity profile = profile(dashboard);
        assertEquals(EMAIL, text(profile, R.id.email));

        // The name icon opens Edit with two fields, the first name in et_name and the last name in
        // last_name; the phone edit below uses et_name alone.
        click(profile, R.id.iv_name);
        Activity edit = next(profile);
        type(edit, R.id.et_name, "Anna");
        type(edit, R.id.last_name, "Berg");
        click(edit, R.id.tvOk);
        // The save goes through a confirmation dialog, and the assertions after it depend on its
        // positive button being pressed.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // The store keeps the two names joined by a space under name, and the last name alone
        // under family_name.
        assertEquals("Anna Berg", userStore().getString(EMAIL + "/attr/name", ""));
        assertEquals("Berg", userStore().getString(EMAIL + "/attr/family_name", ""));

        click(profile, R.id.iv_mob);
        edit = next(profile);
        type(edit, R.id.et_name, "5551234567");
        click(edit, R.id.tvOk);
        press(DialogInterface.BUTTON_POSITIVE);
        // Worked example: the ten digits typed are stored with a +1 prefix, while the reopened
        // Profile shows the same ten digits without it.
        assertEquals("+15551234567", userStore().getString(EMAIL + "/attr/phone_number", ""));

        // Profile is opened again from the dashboard, so the check covers what a new Profile loads
        // after both edits.
        profile = profile(dashboard);
        assertEquals("Anna", text(profile, R.id.etFirstName));
        assertEquals("Berg", text(profile, R.id.etLastName));
        assertEquals("5551234567", text(profile, R.id.phone));
    }

    @Test
    public void editChangesTheEmailThroughItsCodeThenLogsOut() {
        Activity profile = profile(loggedIn());
        click(profile, R.id.iv_email);
        Activity edit = next(profile);
        type(edit, R.id.et_name, "anna+cpap@mail.sleep-lab.org");
        // The first OK, with only the new address filled in, requests a code for that address,
        // which deliveredCode then reads.
        click(edit, R.id.tvOk);
        // The code goes into the second field, last_name, which Edit uses for the verification
        // code in this mode.
        type(edit, R.id.last_name, deliveredCode("anna+cpap@mail.sleep-lab.org"));
        click(edit, R.id.tvOk);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the verified address logs the user out: the next screen is Login, and the
        // saved email preference is gone.
        Activity login = next(edit);
        assertEquals(Login.class, login.getClass());
        assertEquals(null, prefs().getPreferenceData(login, SharedPreferenceKey.EMAIL));

        // The new address signs in with the old password, which shows that only the email changed.
        logIn(login, "anna+cpap@mail.sleep-lab.org", PASSWORD);
        assertEquals(Dashboard.class, next(login).getClass());
    }

    @Test
    public void changePasswordTakesItsCodeAndRefusesAWrongOne() {
        Activity profile = profile(loggedIn());
        click(profile, R.id.iv_pass);
        Activity change = next(profile);
        // Opening ChangePassword is enough to send the code, before OK is pressed, so the code can
        // be read right away.
        String code = deliveredCode(EMAIL);
        // The leading x makes the code wrong while the two passwords match, so the code is the
        // only thing left to refuse.
        type(change, R.id.confirm_code, "x" + code);
        type(change, R.id.password, "Newpass456");
        type(change, R.id.confirm_password, "Newpass456");
        click(change, R.id.tvOk);
        // The exact wording is compared, not a string resource, so any change to that text breaks
        // this assertion.
        assertEquals("Invalid verification code provided, please try again.", message());

        // Only the code is typed again; the password fields keep the text they had in the refused
        // try.
        type(change, R.id.confirm_code, code);
        click(change, R.id.tvOk);
        assertEquals(string(R.string.password_updated_successfully), message());
        // The new password replaces the stored one under the email's password key.
        assertEquals("Newpass456", userStore().getString(EMAIL + "/password", ""));
    }

    @Test
    public void changePasswordKeepsItsCodeWhenTheUserComesBackAndWantsOneToGoOn() {
        Activity profile = profile(loggedIn());
        click(profile, R.id.iv_pass);
        // Building the screen from the started intent gives a controller that can drive the
        // lifecycle, and getNextStartedActivity takes that intent off the profile's queue, so the
        // later next(profile) gets the Edit screen.
        ActivityController<ChangePassword> screen = Robolectric.buildActivity(ChangePassword.class, shadowOf(profile).getNextStartedActivity()).setup();
        String code = deliveredCode(EMAIL);
        // Leaving and coming back runs pause, stop, restart and resume; the latest delivered code
        // must be the same afterwards, so the return must not send a new one.
        screen.pause().stop().restart().resume();
        idle(0);
        assertEquals(code, deliveredCode(EMAIL));

        // An email changed without its code leaves no verified address for a code to go to.
        click(profile, R.id.iv_email);
        Activity edit = next(profile);
        type(edit, R.id.et_name, "anna@example.com");
        click(edit, R.id.tvOk);
        click(profile, R.id.iv_pass);
        Activity change = next(profile);
        type(change, R.id.confirm_code, code);
        type(change, R.id.password, "Newpass456");
        type(change, R.id.confirm_password, "Newpass456");
        click(change, R.id.tvOk);
        // The old code is typed with valid matching passwords, yet the screen reports that
        // requesting a code failed, rather than accepting or refusing the code.
        assertEquals(string(R.string.verification_code_request_failed), message());
    }

    /** Signs a registered user in through Login and returns the Dashboard it opens. */
    static Activity loggedIn() {
        Activity login = registered();
        logIn(login, EMAIL, PASSWORD);
        return next(login);
    }

    /**
     * Opens the drawer, taps its profile item and fails unless the screen is Profile; in the EU
     * flow the same item opens Profile_EU instead.
     */
    static Activity profile(Activity screen) {
        click(screen, R.id.ivMenuStart);
        click(screen, R.id.nav_profile);
        Activity profile = next(screen);
        assertEquals(Profile.class, profile.getClass());
        return profile;
    }
}
