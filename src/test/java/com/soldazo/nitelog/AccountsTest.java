/*
 * Drives the account screens as a user would: from the launcher through the welcome screen to
 * sign-up, confirmation, login and password reset. It checks the screens that open, the dialog
 * texts, and what the user pool stored. Every test builds its state with the same helpers.
 * chooseAccount reaches the entry screen, signUp and fillAndSubmit fill in the form, registered
 * adds a confirmed user and returns its Login screen, and logIn submits credentials. Verification
 * codes come from deliveredCode, and the pool's records are read back from the preference file
 * that userStore opens.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.soldazo.nitelog.basic.LearnMore;
import com.soldazo.nitelog.basic.Welcome;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.login_signup.ChooseAccount;
import com.soldazo.nitelog.login_signup.Login;
import com.soldazo.nitelog.login_signup.SignUp;
import com.soldazo.nitelog.login_signup.SignUpConfirm;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, confirmation and login outside the EU, against the Cognito stand-in. */
public class AccountsTest extends AppTestBase {
    static final String EMAIL = "ann@example.com";
    /**
     * Has upper case, lower case and digits. The refusal test shows that an all-lowercase password
     * with digits is rejected.
     */
    static final String PASSWORD = "Secret123";

    @Test
    public void welcomeLeadsToChooseAccountAndItsScreens() {
        // Each tap below records a started intent and next starts it, so checking the tiles in
        // order pairs each tile with its own screen.
        Activity chooseAccount = chooseAccount();
        assertEquals(ChooseAccount.class, chooseAccount.getClass());
        click(chooseAccount, R.id.rl_email);
        assertEquals(SignUp.class, next(chooseAccount).getClass());
        click(chooseAccount, R.id.ll_sign_in);
        assertEquals(Login.class, next(chooseAccount).getClass());
        click(chooseAccount, R.id.tvLearnMore);
        assertEquals(LearnMore.class, next(chooseAccount).getClass());
        click(chooseAccount, R.id.rl_gmail);
        // The Google tile's intent is only checked by class name; the activity is never started.
        assertEquals(SignInHubActivity.class.getName(), shadowOf(chooseAccount).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEntryScreenSignsACachedUserOutAndKeepsTheAccount() {
        Activity login = registered();
        logIn(login, EMAIL, PASSWORD);
        assertEquals(Dashboard.class, next(login).getClass());
        // Opening the entry screen again is what signs the cached user out. The second login shows
        // that the account survived this.
        Activity chooseAccount = start(new Intent(App.getContext(), ChooseAccount.class));
        click(chooseAccount, R.id.ll_sign_in);
        Activity again = next(chooseAccount);
        logIn(again, EMAIL, PASSWORD);
        // getNextStartedActivity is used instead of next, so Dashboard is only checked by name and
        // is not started.
        assertEquals(Dashboard.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpCreatesTheUserAndOpensConfirmation() {
        Activity confirm = next(signUp(chooseAccount(), EMAIL, PASSWORD, PASSWORD));
        assertEquals(SignUpConfirm.class, confirm.getClass());
        // The confirmation screen opens prefilled with the address it was opened for.
        assertEquals(EMAIL, text(confirm, R.id.editTextConfirmUserId));
        // Attributes are kept under keys of the form address/attr/name. The name is first and last
        // name joined by a space. fillAndSubmit picked 5 January 1990, which is stored month first
        // as 01-05-1990.
        assertEquals("Ann Lee", userStore().getString(EMAIL + "/attr/name", ""));
        assertEquals("01-05-1990", userStore().getString(EMAIL + "/attr/birthdate", ""));
    }

    @Test
    public void signUpStoresThePhoneWithThePickedCountryCode() {
        Activity chooseAccount = chooseAccount();
        click(chooseAccount, R.id.rl_email);
        Activity signUp = next(chooseAccount);
        click(signUp, R.id.countryCode);
        // The country picker opens as a dialog. The search narrows the list so that its first row
        // is the country searched for.
        Dialog countries = ShadowDialog.getLatestDialog();
        ((EditText) countries.findViewById(R.id.search_country)).setText("Sweden");
        // Advances the main looper so that the filtered list is in place before its first row is
        // clicked.
        idle(100);
        ((RecyclerView) countries.findViewById(R.id.country_recycle)).getChildAt(0).performClick();
        type(signUp, R.id.mobile, "701234567");
        fillAndSubmit(signUp, EMAIL, PASSWORD, PASSWORD);
        // The stored number is the picked dial code followed directly by the typed digits, with no
        // separator.
        assertEquals("+46701234567", userStore().getString(EMAIL + "/attr/phone_number", ""));
    }

    @Test
    public void addressesWithSubdomainsHyphensCapitalsOrPlusSignsAreTaken() {
        // The address has mixed case, a plus tag and a hyphenated subdomain. The same spelling
        // must pass sign-up, the forgot-password lookup and login.
        String email = "Ann.Lee+cpap@Mail.Sleep-Lab.org";
        Activity login = registered(email);
        click(login, R.id.tv_forgot);
        Activity forgot = next(login);
        type(forgot, R.id.editEmail, email);
        click(forgot, R.id.submit);
        // tvReset becomes visible only once the address was found and the reset step opened.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.tvReset).getVisibility());
        // Uses the Login screen that registered returned; it stays alive while the forgot-password
        // screen opened from it.
        logIn(login, email, PASSWORD);
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRefusesWeakOrMismatchedPasswordsAndAnExistingEmail() {
        Activity chooseAccount = chooseAccount();
        // A lowercase-with-digits password fails the strength check, and no account is created,
        // since a later sign-up with the same address succeeds.
        signUp(chooseAccount, EMAIL, "secret12", "secret12");
        assertEquals(string(R.string.password_error_msg), message());
        signUp(chooseAccount, EMAIL, PASSWORD, PASSWORD + "x");
        assertEquals(string(R.string.error_msg_password_not_match), message());
        // The same ChooseAccount screen is reused; each signUp opens a fresh SignUp screen from
        // it.
        assertEquals(SignUpConfirm.class, next(signUp(chooseAccount, EMAIL, PASSWORD, PASSWORD)).getClass());
        // A second sign-up with a taken address shows the error and opens no screen.
        Activity again = signUp(chooseAccount, EMAIL, PASSWORD, PASSWORD);
        assertEquals(string(R.string.error_email_exsited), message());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void confirmationTakesTheDeliveredCodeAfterAWrongOneAndAResend() {
        Activity confirm = next(signUp(chooseAccount(), EMAIL, PASSWORD, PASSWORD));
        // Each sign-up or resend logs a new code, and deliveredCode returns the latest one for the
        // address.
        String first = deliveredCode(EMAIL);
        // Prefixing a character guarantees a code that cannot match.
        type(confirm, R.id.editTextConfirmCode, "x" + first);
        click(confirm, R.id.confirm_button);
        assertEquals(string(R.string.invalid_verification_code), message());
        // Besides the dialog, the screen's message line switches to the failure text.
        assertEquals(string(R.string.verification_failed), text(confirm, R.id.textViewConfirmCodeMessage));

        click(confirm, R.id.resend_confirm_req);
        // The resend result appears as the dialog's title, not its message.
        assertEquals(string(R.string.verification_code_sent), title());
        String second = deliveredCode(EMAIL);
        assertNotEquals(first, second);
        type(confirm, R.id.editTextConfirmCode, second);
        click(confirm, R.id.confirm_button);
        // The success dialog's OK is its neutral button. The looper is then run 300 ms ahead so
        // Login has been started before next reads the intent.
        press(DialogInterface.BUTTON_NEUTRAL);
        idle(300);
        assertEquals(Login.class, next(confirm).getClass());
        // Confirmation is recorded as an address/confirmed flag in the user store.
        assertTrue(userStore().getBoolean(EMAIL + "/confirmed", false));
    }

    @Test
    public void loginOpensDashboardAndStoresTheUser() {
        Activity login = registered();
        logIn(login, EMAIL, PASSWORD);
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // After login, both the user id and the email preference hold the address.
        assertEquals(EMAIL, prefs().getPreferenceData(login, SharedPreferenceKey.USER_ID));
        assertEquals(EMAIL, prefs().getPreferenceData(login, SharedPreferenceKey.EMAIL));
    }

    @Test
    public void loginRefusesAWrongPasswordAndSendsAnUnconfirmedUserToConfirm() {
        Activity chooseAccount = chooseAccount();
        // Signs up but never confirms. The confirmation screen is started and then left.
        next(signUp(chooseAccount, EMAIL, PASSWORD, PASSWORD));
        String code = deliveredCode(EMAIL);
        click(chooseAccount, R.id.ll_sign_in);
        Activity login = next(chooseAccount);
        // A wrong password is refused and opens no screen.
        logIn(login, EMAIL, PASSWORD + "x");
        assertEquals(string(R.string.login_failed), message());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With the right password, an unconfirmed user gets a prompt whose positive button opens
        // SignUpConfirm.
        logIn(login, EMAIL, PASSWORD);
        assertEquals(string(R.string.account_not_verified_please_verify), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Activity confirm = next(login);
        assertEquals(SignUpConfirm.class, confirm.getClass());
        // Reaching confirmation this way sends a fresh code, so the latest logged code differs
        // from the one sent at sign-up.
        assertNotEquals(code, deliveredCode(EMAIL));
    }

    @Test
    public void rememberMeFillsTheEmailNextTimeAndKeepsNoPassword() {
        Activity login = registered();
        type(login, R.id.etUserName, EMAIL);
        type(login, R.id.etPassword, PASSWORD);
        // Ticking remember me stores the address; nothing is stored under password in the login
        // preferences.
        click(login, R.id.checkBox);
        assertFalse(login.getSharedPreferences("com.soldazo.nitelog.login_signup", 0).contains("password"));
        // A new launch from the launcher. The Login screen opened from it must show the saved
        // address and an empty password.
        Activity chooseAccount = launchApp();
        click(chooseAccount, R.id.ll_sign_in);
        Activity again = next(chooseAccount);
        assertEquals(EMAIL, text(again, R.id.etUserName));
        assertEquals("", text(again, R.id.etPassword));
    }

    @Test
    public void theAccountLabelHidesAndShowsTheStatusBar() {
        Activity login = registered();
        click(login, R.id.tv_account);
        // The first tap sets exactly the fullscreen flag, and the second tap clears all flags.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, login.getWindow().getDecorView().getSystemUiVisibility());
        click(login, R.id.tv_account);
        assertEquals(0, login.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLoginTakes() {
        Activity login = registered();
        click(login, R.id.tv_forgot);
        Activity forgot = next(login);
        // An unknown address is refused.
        type(forgot, R.id.editEmail, "nobody@example.com");
        click(forgot, R.id.submit);
        assertEquals(string(R.string.error_email_not_registered), message());
        type(forgot, R.id.editEmail, EMAIL);
        click(forgot, R.id.submit);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.tvReset).getVisibility());
        type(forgot, R.id.editTextForgotPasswordPass, "Newpass456");
        // The first reset try uses a wrong code and the second uses the delivered one. The new
        // password is typed once and kept between the two tries.
        type(forgot, R.id.editTextForgotPasswordCode, "x" + deliveredCode(EMAIL));
        click(forgot, R.id.tvReset);
        assertEquals(string(R.string.invalid_verification_code), message());
        type(forgot, R.id.editTextForgotPasswordCode, deliveredCode(EMAIL));
        click(forgot, R.id.tvReset);
        assertEquals(string(R.string.password_successfully_changed), message());
        // The screen stays open until the success dialog is acknowledged, and only then finishes.
        assertFalse(forgot.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
        // The Login screen from registered accepts the new password.
        logIn(login, EMAIL, "Newpass456");
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Stores a non-EU install so the launch lands on Welcome, ticks its check box and continues.
     * The screen returned is ChooseAccount.
     */
    static Activity chooseAccount() {
        storeNonEuInstall();
        Activity welcome = launchApp();
        assertEquals(Welcome.class, welcome.getClass());
        click(welcome, R.id.ivCheck);
        click(welcome, R.id.tvContinue);
        return next(welcome);
    }

    /** Opens SignUp from ChooseAccount, fills it in and submits it. */
    static Activity signUp(Activity chooseAccount, String email, String password, String repeat) {
        click(chooseAccount, R.id.rl_email);
        return fillAndSubmit(next(chooseAccount), email, password, repeat);
    }

    /**
     * Fills every field of an open SignUp screen. The date of birth is set through the date
     * dialog, where updateDate takes 0-based months, so 0 is January. It then taps submit and
     * returns the same SignUp, so callers can read its dialog or the next screen.
     */
    static Activity fillAndSubmit(Activity signUp, String email, String password, String repeat) {
        type(signUp, R.id.first_name, "Ann");
        type(signUp, R.id.last_name, "Lee");
        type(signUp, R.id.email, email);
        type(signUp, R.id.password, password);
        type(signUp, R.id.re_password, repeat);
        click(signUp, R.id.tvDob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's result reach the form before submit is tapped.
        idle(0);
        click(signUp, R.id.submit);
        return signUp;
    }

    /** A confirmed user, signed up and confirmed through the app; returns the Login it ends on. */
    static Activity registered() {
        return registered(EMAIL);
    }

    /**
     * Works for any address: it confirms with the code last delivered to that address, taps the
     * success dialog's neutral button, and returns the Login screen that opens.
     */
    static Activity registered(String email) {
        Activity confirm = next(signUp(chooseAccount(), email, PASSWORD, PASSWORD));
        type(confirm, R.id.editTextConfirmCode, deliveredCode(email));
        click(confirm, R.id.confirm_button);
        press(DialogInterface.BUTTON_NEUTRAL);
        idle(300);
        return next(confirm);
    }

    static void logIn(Activity login, String email, String password) {
        type(login, R.id.etUserName, email);
        type(login, R.id.etPassword, password);
        click(login, R.id.submit);
    }

    static android.content.SharedPreferences userStore() {
        // The user pool keeps its users in this preference file, with every key starting with the
        // address.
        return App.getContext().getSharedPreferences("CognitoStandIn.YOUR_USER_POOL_ID", 0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the main looper so that work posted by the click, such as a dialog or a started
        // screen, is finished before the test reads it.
        idle(0);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return App.getContext().getString(id);
    }

    static String message() {
        // Only the latest dialog is read, so each check must directly follow the action that
        // raised its dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String title() {
        // The support AlertDialog's title view carries the appcompat id.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle(0);
    }
}
