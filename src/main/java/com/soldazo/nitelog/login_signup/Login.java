/*
 * Signs a user in to a Cognito user pool with an email and password, then stores the session
 * details and opens the dashboard. onCreate wires the views and listeners, then fills the fields
 * from the private preferences file "com.soldazo.nitelog.login_signup". Submit validates the
 * input, checks the network and requests a session in the background. The authenticationHandler
 * callbacks then supply the credentials, save the session tokens or show a failure alert, and
 * close the progress dialog they share with signInUser. The checkbox writes the typed email to
 * that same preferences file, or clears the saved values, while tapping the account title toggles
 * full-screen display.
 */
package com.soldazo.nitelog.login_signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChooseMfaContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.soldazo.nitelog.ForgotPassword;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.basic.LearnMore;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for every button-like view except the account title, which has its
 * own listener, and as the checked-change listener for the remember checkbox.
 */
public class Login extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView submit, already_acc, tv_forgot, tvLearnMore, tv_account;
    private EditText etUserName, etPassword;
    /**
     * Singleton store that onSuccess fills with the user id, email and token strings before
     * navigating away.
     */
    PreferenceFile preferenceFile;
    private ImageView ivBack;
    Context context;
    /**
     * Created once in init, shown by signInUser, and hidden by dismissDialog or launchUser once
     * the authentication callbacks run.
     */
    ProgressDialog signInProgressDialog;

    /**
     * Set from the name Cognito passes to getAuthenticationDetails; its lowercase form becomes the
     * user id in the AuthenticationDetails.
     */
    private String username;

    /**
     * Assigned only by showWaitDialog; closeWaitDialog catches any exception from dismiss,
     * including when this was never created.
     */
    private ProgressDialog waitDialog;
    /**
     * The continuations below are kept from Cognito callbacks so the flow could be resumed later;
     * in this class they are only stored or read for parameters.
     */
    private NewPasswordContinuation newPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private ChooseMfaContinuation mfaOptionsContinuation;
    private AlertDialog userDialog;

    CheckBox checkBox;
    /**
     * Tracks whether the status bar is visible; it starts true, so the first tap on the account
     * title hides it.
     */
    boolean isShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // init must run first because getValueFromSharedPref writes into etUserName, etPassword
        // and checkBox, which init looks up.
        init();
        getValueFromSharedPref();

    }

    /**
     * Reads the saved email and password with "" as the default, so a missing key reads as empty
     * rather than null.
     */
    private void getValueFromSharedPref() {
        SharedPreferences shrd = getSharedPreferences("com.soldazo.nitelog.login_signup", MODE_PRIVATE);

        String restoredText = shrd.getString("email", "");
        String restoredPwd = shrd.getString("password", "");
        if (restoredText != null) {
            restoredText = shrd.getString("email", "");
            if (!restoredText.isEmpty()) {
                etUserName.setText(restoredText);
                // Ticking the box here fires onCheckedChanged; the email field is already filled
                // and the email key exists, so that listener writes nothing and the restored
                // values stay as they are.
                checkBox.setChecked(true);
            }
        }
        if (restoredPwd != null) {
            restoredPwd = shrd.getString("password", "");
            if (!restoredPwd.isEmpty()) {
                etPassword.setText(restoredPwd);
                checkBox.setChecked(true);
            }
        }
    }

    private void init() {
        // context must be set before the dialog is built and before any Intent below uses it.
        context = this;
        signInProgressDialog = new ProgressDialog(context);
        signInProgressDialog.setMessage(getString(R.string.loader_please_wait));
        // Keeps a tap outside the loader from hiding it while a sign-in request is still running.
        signInProgressDialog.setCanceledOnTouchOutside(false);
        preferenceFile = PreferenceFile.getInstance();
        submit = findViewById(R.id.submit);
        etUserName = findViewById(R.id.etUserName);
        etPassword = findViewById(R.id.etPassword);
        already_acc = findViewById(R.id.already_acc);
        tv_forgot = findViewById(R.id.tv_forgot);
        ivBack = findViewById(R.id.iv_back);
        checkBox = findViewById(R.id.checkBox);
        tvLearnMore = findViewById(R.id.tvLearnMore);
        tv_account = findViewById(R.id.tv_account);
        already_acc.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        submit.setOnClickListener(this);
        tvLearnMore.setOnClickListener(this);
        tv_forgot.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(this);
        // Each tap flips between hiding and showing the status bar, and isShown records the new
        // state.
        tv_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShown) {
                    hideStatusBar(view);
                    isShown = false;
                } else {
                    showStatusBar(view);
                    isShown = true;
                }
            }
        });
    }

    //show status and navigation bar
    public void showStatusBar(View v) {
        // setFlags changes only the bits in the mask, so on old APIs this clears FLAG_FULLSCREEN;
        // the FLAG_FORCE_NOT_FULLSCREEN bit lies outside the mask and is not set.
        if (Build.VERSION.SDK_INT < 16) {
            // Below API 16, the notification bar can only be expanded or collapsed.
            // It cannot be hidden.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Show the status bar.
            int uiOptions = 0;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();
        }

    }

    //hide status bar
    public void hideStatusBar(View v) {
        if (Build.VERSION.SDK_INT < 16) {
            // Below API 16, the notification bar can only be expanded or collapsed.
            // It cannot be hidden.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Hide the status bar on Android 4.1 (API 16).
            View decorView = getWindow().getDecorView();
            // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar; the action bar is hidden separately
            // below.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            // Hide the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
        }

    }

    /**
     * Called for the SELECT_MFA_TYPE challenge; it only writes a log entry and does not resume
     * mfaOptionsContinuation.
     */
    private void selectMfaToSignIn(List<String> mfaOptions, Map<String, String> parameters) {
        // User has to choose from a list of available MFA.
        Alerts.showLog("ChooseMFA", "");
    }

    /**
     * Keeps the continuation from getMFACode and writes a log entry; no code is submitted from
     * here.
     */
    private void mfaAuth(MultiFactorAuthenticationContinuation continuation) {
        multiFactorAuthenticationContinuation = continuation;
        // User has to get the MFA code sent to the user's email or mobile
        Alerts.showLog("MultiFactorAuth", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.already_acc:
                startActivity(new Intent(context,SignUp.class));
                break;

            // Hands RESULT_CANCELED back to whichever screen started this one, then closes it.
            case R.id.iv_back:
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                break;

            case R.id.submit:
                // The keyboard is hidden before any validation or connectivity alert is shown.
                Alerts.hideKeyboard(context, v);
                if (Alerts.isNetworkConnected(context)) {
                    signInUser();
                } else {
                    UtilityClass.showAlert(context, context.getString(R.string.please_check_your_internet_connect));
                }

                break;
            case R.id.tvLearnMore:
                // Request codes 901 and 222 are not acted on here, because onActivityResult only
                // calls super.
                startActivityForResult(new Intent(context, LearnMore.class), 901);
                break;

            case R.id.tv_forgot:
                startActivityForResult(new Intent(context, ForgotPassword.class), 222);
                break;
        }
    }

    /**
     * Nothing happens unless validation passes; the result then arrives on authenticationHandler,
     * not as a return value.
     */
    private void signInUser() {

        if (checkValidation()) {
            signInProgressDialog.show();
            CognitoUser user = AppHelper.getPool().getUser(etUserName.getText().toString().toLowerCase().trim());
            user.getSessionInBackground(authenticationHandler);
        }
    }

    private boolean checkValidation() {
        String emailPattern = "[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
        if (etUserName.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_email));
            return false;
        } else if (!etUserName.getText().toString().trim().matches(emailPattern)) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_valid_email));
            return false;
        } else if (etPassword.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_empty_password));
            return false;
        }
        return true;
    }

    // show the waiting dialog
    private void showWaitDialog(String message) {
        // Each call builds a new dialog and overwrites the field, so closeWaitDialog can only
        // dismiss the latest one.
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void showDialogMessage(String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button dismisses the dialog through the userDialog field, and any exception
        // thrown there is ignored.
        builder.setTitle(title).setMessage(body).setNeutralButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    userDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }

    private void closeWaitDialog() {
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Closes both kinds of progress dialog before leaving, so neither outlives the navigation.
     */
    private void launchUser() {
        closeWaitDialog();
        Alerts.showLog("next", "Activity");

        if (signInProgressDialog != null && signInProgressDialog.isShowing()) {
            signInProgressDialog.dismiss();
            signInProgressDialog.cancel();
        }

        // NEW_TASK together with CLEAR_TASK starts Dashboard in a fresh task, so Back from
        // Dashboard does not return to this login screen.
        startActivity(new Intent(context, Dashboard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    /**
     * If Cognito passes a null username, the name kept from an earlier callback is reused;
     * this.username must therefore be set before it is lowercased below.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if (username != null) {
            this.username = username;
            AppHelper.setUser(username);
        }

        // The password is trimmed the same way checkValidation trims it, and null is passed as the
        // validation data.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.username.toLowerCase(), etPassword.getText().toString().trim(), null);
        continuation.setAuthenticationDetails(authenticationDetails);
        // Resumes the sign-in, which ends in another authenticationHandler callback such as
        // onSuccess, onFailure or a challenge.
        continuation.continueTask();
    }

    // First time sign-in, new password required

    private void firstTimeSignIn() {
        Alerts.showLog("First", "SignIn");
    }

    /**
     * Stores the reset continuation and passes the code's destination and delivery medium as
     * extras to the ForgotPassword screen, started with request code 3.
     */
    private void getForgotPasswordCode(ForgotPasswordContinuation forgotPasswordContinuation) {
        this.forgotPasswordContinuation = forgotPasswordContinuation;
        Intent intent = new Intent(this, ForgotPassword.class);
        intent.putExtra("destination", forgotPasswordContinuation.getParameters().getDestination());
        intent.putExtra("deliveryMed", forgotPasswordContinuation.getParameters().getDeliveryMedium());

        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Callbacks

    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        // Runs once Cognito returns a session: it hides the loader, saves the identity and token
        // strings, hands the session and device to AppHelper, and moves to Dashboard.
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {

            //Login Success
            dismissDialog();

            preferenceFile.saveData(context, SharedPreferenceKey.USER_ID, cognitoUserSession.getUsername());
            preferenceFile.saveData(context, SharedPreferenceKey.EMAIL, etUserName.getText().toString().trim());
            // String.valueOf turns each token object into text through its toString, and would
            // store "null" for a null token.
            preferenceFile.saveData(context, SharedPreferenceKey.ID, String.valueOf(cognitoUserSession.getIdToken()));
            preferenceFile.saveData(context, SharedPreferenceKey.ACCESS_TOKEN, String.valueOf(cognitoUserSession.getAccessToken()));
            preferenceFile.saveData(context, SharedPreferenceKey.REFRESH_ACCESS_TOKEN, String.valueOf(cognitoUserSession.getRefreshToken()));

            Alerts.showLog("AuthenticationHandler", cognitoUserSession.getUsername());

            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);
            closeWaitDialog();
            launchUser();
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            closeWaitDialog();
            // Changes the default locale for the whole process before getUserAuthentication
            // lowercases the username, so toLowerCase follows US rules; for example "I" becomes
            // "i", not a dotless i.
            Locale.setDefault(Locale.US);
            getUserAuthentication(authenticationContinuation, username);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            closeWaitDialog();
            mfaAuth(continuation);
        }

        // Compares the formatted error text with "User is not confirmed." after trimming and
        // ignoring case. Any other text shows only the generic login-failed alert.
        @Override
        public void onFailure(Exception exception) {

            closeWaitDialog();
            dismissDialog();
            String ex = AppHelper.formatException(exception);
            if (ex.trim().equalsIgnoreCase("User is not confirmed.")) {
                UtilityClass.showWarningAlertWithResponse(context, getString(R.string.account_not_verified_please_verify));
                UtilityClass.setOnOKClickListener(new UtilityClass.OnOKClickListener() {
                    @Override
                    public void onOK() {
                        // Opens the confirmation screen with the typed email as "name" and "login"
                        // as the intent type, using the same request code 222 as the
                        // forgot-password link.
                        startActivityForResult(new Intent(context, SignUpConfirm.class).putExtra("name", etUserName.getText().toString().trim()).putExtra("intentType", "login"), 222);
                    }
                });
            } else {
                UtilityClass.showAlert(context, context.getString(R.string.login_failed));
            }
        }

        // Only NEW_PASSWORD_REQUIRED and SELECT_MFA_TYPE are handled; any other challenge name
        // leads to no action.
        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                // This is the first sign-in attempt for an admin created user
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                closeWaitDialog();
                firstTimeSignIn();
            } else if ("SELECT_MFA_TYPE".equals(continuation.getChallengeName())) {
                closeWaitDialog();
                mfaOptionsContinuation = (ChooseMfaContinuation) continuation;
                List<String> mfaOptions = mfaOptionsContinuation.getMfaOptions();
                selectMfaToSignIn(mfaOptions, continuation.getParameters());
            }
        }
    };

    /**
     * Callbacks for a password reset: success shows a message with an empty body, a code request
     * opens the ForgotPassword screen, and failure shows the formatted exception.
     */
    ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            closeWaitDialog();
            dismissDialog();
            showDialogMessage(getString(R.string.password_successfully_changed), "");
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation continuation) {
            closeWaitDialog();
            getForgotPasswordCode(continuation);
        }

        @Override
        public void onFailure(Exception e) {
            closeWaitDialog();
            showDialogMessage(getString(R.string.forgot_password_failed), AppHelper.formatException(e));
        }
    };

    /**
     * The isShowing check makes a repeat call harmless, so onSuccess and onFailure can both call
     * this after the loader is already gone.
     */
    private void dismissDialog() {
        if (signInProgressDialog != null && signInProgressDialog.isShowing()) {
            signInProgressDialog.dismiss();
            signInProgressDialog.cancel();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        if (!etUserName.getText().toString().trim().isEmpty()) {

            if (b) {
                SharedPreferences shrd = getSharedPreferences("com.soldazo.nitelog.login_signup", MODE_PRIVATE);
                String restoredText = shrd.getString("email", null);
                String restoredPwd = shrd.getString("password", null);
                if (restoredPwd == null && restoredText == null) {
                    SharedPreferences shrdP = getSharedPreferences("com.soldazo.nitelog.login_signup", MODE_PRIVATE);
                    Log.e("Saved....", "onCheckedChanged: ");
                    SharedPreferences.Editor editor = shrdP.edit();
                    editor.putString("email", etUserName.getText().toString().trim());
                    editor.remove("password");
                    // commit writes synchronously, so the stored value is already in place when
                    // the listener returns.
                    editor.commit();
                }
            } else {
                Log.e("Checked.......", "onCheckedChanged: ");
                SharedPreferences shrdP = getSharedPreferences("com.soldazo.nitelog.login_signup", MODE_PRIVATE);
                SharedPreferences.Editor editor = shrdP.edit();
                editor.putString("email", null);
                editor.putString("password", null);
                editor.commit();
            }
        }
    }
}
