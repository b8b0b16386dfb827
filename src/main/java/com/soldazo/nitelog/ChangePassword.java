/*
 * Resets the user's password through the Cognito forgot-password flow. onStart asks the user pool
 * to email a verification code to the account stored in preferences, and the callback's
 * getResetCode keeps the continuation that Cognito returns. The OK button validates the entered
 * code and passwords, loads them into that continuation and calls continueTask, and the same
 * callback then reports success or failure. A single wait dialog is shared across these steps, and
 * each new one replaces the last.
 */
package com.soldazo.nitelog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

public class ChangePassword extends CommonBluetooth implements View.OnClickListener {

    Context context = this;
    PreferenceFile preferenceFile;
    private EditText confirmPassword, password, etCode;
    private AlertDialog userDialog;
    private ProgressDialog waitDialog;
    private TextView tvOk, tvCancel;
    /**
     * Holds the pending reset; assigned only in getResetCode and read by onStart and
     * changePassword.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        init();
        setToolbarData();

    }

    //Get confirmation code when activity opens
    @Override
    protected void onStart() {
        // onStart runs each time the screen returns to the foreground. A code is requested only
        // while none has arrived, so the one the user went to read stays valid.
        super.onStart();
        if (forgotPasswordContinuation != null)
            return;
        showWaitDialog(getString(R.string.progress_sending_verification_code));
        // The email saved in preferences serves as the user name; the request runs off the main
        // thread and answers through callback.
        AppHelper.getPool().getUser(preferenceFile.getPreferenceData(context, SharedPreferenceKey.EMAIL)).forgotPasswordInBackground(callback);
    }

    private void init() {
        preferenceFile = PreferenceFile.getInstance();
        confirmPassword = findViewById(R.id.confirm_password);

        password = findViewById(R.id.password);
        confirmPassword = findViewById(R.id.confirm_password);
        etCode = findViewById(R.id.confirm_code);
        tvOk = findViewById(R.id.tvOk);
        tvCancel = findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
    }

    private void setToolbarData() {
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        toolText.setText(getString(R.string.profile_to_change_password));
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivBluetooth.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.user));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.dummy_bluetooth));
    }

    /**
     * With exitActivity true, pressing OK also leaves the screen; if dismissing throws, the screen
     * is left regardless of the flag.
     */
    private void showDialogMessage(String title, String body, final boolean exitActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title).setMessage(body)
                .setNeutralButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            userDialog.dismiss();
                            if (exitActivity) {
                                onBackPressed();
                            }
                        } catch (Exception e) {
                            onBackPressed();
                        }
                    }
                });

        // Each call overwrites userDialog, so the OK handler dismisses the most recently built
        // dialog.
        userDialog = builder.create();
        userDialog.show();
    }

    private void changePassword() {
        // Checks run in a fixed order, and each failure shows one alert and stops, so only the
        // first problem is reported.
        if (etCode.getText().toString().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.validation_confirm_code_error));
            return;
        }

        String nPass = password.getText().toString();
        if (nPass == null || nPass.length() < 1) {
            UtilityClass.showAlert(context, getString(R.string.error_new_password_empty));
            return;
        }

        if (password.length() < 8) {
            UtilityClass.showAlert(context, getString(R.string.error_new_password));
            return;
        }

        // matches() anchors the whole string; the lookaheads need one digit and one uppercase
        // letter within 8 to 20 characters. Example: "Secret12" passes, "secret12" fails for
        // lacking an uppercase letter, and 21 characters fail.
        if (!password.getText().toString().matches("((?=.*\\d)(?=.*[A-Z]).{8,20})")) {
            UtilityClass.showAlert(context, getString(R.string.error_new_password));
            return;
        }

        String confirmPass = confirmPassword.getText().toString();
        if (confirmPass == null || confirmPass.length() < 1) {
            UtilityClass.showAlert(context, getString(R.string.error_confirm_password_empty));
            return;
        }

        // Compared untrimmed, so a trailing space in only one field counts as a mismatch.
        if (!nPass.equals(confirmPass)) {
            UtilityClass.showAlert(context, getString(R.string.error_password_not_match));
            return;
        }

        // getResetCode is the only place the continuation is assigned; until it has run (the
        // request failed or has not answered yet) there is no code to send.
        if (forgotPasswordContinuation == null) {
            UtilityClass.showAlert(context, getString(R.string.verification_code_request_failed));
            return;
        }
        // The wait dialog stays up until the callback's onSuccess or onFailure closes it.
        showWaitDialog(getString(R.string.progress_updating_pwd));
        forgotPasswordContinuation.setPassword(nPass);
        // Only the code is trimmed; the password is sent exactly as typed.
        forgotPasswordContinuation.setVerificationCode(etCode.getText().toString().trim());
        // Sends the new password and code to Cognito; the outcome arrives in callback's onSuccess
        // or onFailure.
        forgotPasswordContinuation.continueTask();

    }

    private void showWaitDialog(String message) {
        // Closing first keeps dialogs from stacking; on first use waitDialog is null, and
        // closeWaitDialog swallows the resulting exception.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }


    /*
     * Clear the activity contents
     */
    private void clearInput() {
        etCode.setText("");
        password.setText("");
        confirmPassword.setText("");
    }

    @Override
    public void onClick(View v) {
        // The click goes to CommonBluetooth's handler first, then this screen reacts to its own
        // two buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvOk:
                changePassword();
                break;
            case R.id.tvCancel:
                onBackPressed();
                break;
        }
    }

    /**
     * Callback handler for the forgot password api call. If there is an
     * exception, it is displayed on screen. The verification code is collected
     * upon successful initiation of the forgot password process.
     */
    ForgotPasswordHandler callback = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            // User successfully changed the password
            closeWaitDialog();
            // The screen closes from the OK listener registered below, not directly here, so the
            // user sees the confirmation first.
            UtilityClass.showSuccessAlertWithResponse(context, getString(R.string.password_updated_successfully));
            clearInput();
            UtilityClass.setOnOKClickListener(new UtilityClass.OnOKClickListener() {
                @Override
                public void onOK() {
                    finish();
                }
            });
        }

        @Override
        public void getResetCode(
                ForgotPasswordContinuation forgotPasswordContinuations) {
            // collect the code sent to your email address
            forgotPasswordContinuation = forgotPasswordContinuations;
            forgotPasswordContinuation.getParameters().getDestination();
            closeWaitDialog();
            // The message names the email from preferences rather than the destination Cognito
            // reports.
            UtilityClass.showSuccessAlertWithResponse(context, String.format(getString(R.string.confirm_code_sent_via_email), preferenceFile.getPreferenceData(context, SharedPreferenceKey.EMAIL)));
        }

        @Override
        public void onFailure(final Exception exception) {
            closeWaitDialog();
            // Service exceptions carry Cognito's own message, such as a wrong or expired code; any
            // other exception gets the generic text. The continuation stays unchanged, so if the
            // initial request failed it remains null and the next onStart asks again.
            if (exception instanceof AmazonServiceException) {
                UtilityClass.showAlert(context, ((AmazonServiceException) exception).getErrorMessage());
            } else {
                UtilityClass.showAlert(context, getString(R.string.aws_error_generic_msg));
            }
            exception.printStackTrace();
        }

    };
}
