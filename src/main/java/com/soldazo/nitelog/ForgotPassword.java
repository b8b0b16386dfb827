/*
 * Runs a two-stage password reset against a Cognito user pool. The first stage checks the typed
 * email and calls forgotPasswordInBackground with the shared forgotPasswordHandler. When the
 * service asks for the reset code, getResetCode hides the email controls, shows the code and
 * new-password fields, and stores the continuation. The second stage, on tvReset, checks the input
 * with check(), looks up the user again and feeds the password and code into that stored
 * continuation, so getResetCode must have run first. The handler's onSuccess signs that user out
 * and returns RESULT_OK once the alert is confirmed; onFailure turns the error text into alerts.
 */
package com.soldazo.nitelog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

public class ForgotPassword extends AppCompatActivity {

    private ImageView ibBack;
    private TextView submit ,tvReset;
    private EditText editTextForgotPasswordPass, editTextForgotPasswordCode,editEmail;
    /**
     * Set only by getResetCode and read by tvReset, so it stays null until the service has asked
     * for a code.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    /**
     * Assigned in the tvReset click just before continueTask, then read in onSuccess to sign the
     * user out.
     */
    CognitoUser cognitoUser;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password2);
        init();

    }

    private void init() {
        ibBack = (ImageView) findViewById(R.id.ibBack);
        editTextForgotPasswordPass = (EditText)findViewById(R.id.editTextForgotPasswordPass);
        editTextForgotPasswordCode = (EditText)findViewById(R.id.editTextForgotPasswordCode);
        editEmail =(EditText) findViewById(R.id.editEmail);
        submit = (TextView)findViewById(R.id.submit);
        tvReset = findViewById(R.id.tvReset);

        // When the launching intent carries "destination", the message shows where the code went
        // and by which medium ("deliveryMed"); without these extras the layout's default text
        // stays.
        Bundle extras = getIntent().getExtras();
        if (null != extras && extras.containsKey("destination")) {
            String dest = extras.getString("destination");
            String delMed = extras.getString("deliveryMed");
            TextView message = (TextView) findViewById(R.id.textViewForgotPasswordMessage);
            message.setText (String.format(getString(R.string.code_to_set_new_password), dest, delMed));
        }


        // Add the text watcher so as the user enters the new password, the label associated to the View is updated
        editTextForgotPasswordPass = (EditText) findViewById(R.id.editTextForgotPasswordPass);
        // The watchers give each field a floating label. beforeTextChanged sees the old text, so a
        // length of zero means the first character is being typed, and the hint is copied into the
        // label. afterTextChanged clears the label once the field is empty again. onTextChanged
        // blanks the message view on every edit, which wipes any error left there by getCode.
        editTextForgotPasswordPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0) {
                    TextView label = (TextView) ForgotPassword.this.findViewById(R.id.textViewForgotPasswordUserIdLabel);
                    label.setText(editTextForgotPasswordPass.getHint());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView label = (TextView) ForgotPassword.this.findViewById(R.id.textViewForgotPasswordUserIdMessage);
                label.setText(" ");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    TextView label = (TextView) ForgotPassword.this.findViewById(R.id.textViewForgotPasswordUserIdLabel);
                    label.setText("");
                }
            }
        });

        editTextForgotPasswordCode = (EditText) findViewById(R.id.editTextForgotPasswordCode);
        // Same label behaviour as the password watcher, bound to the code field's own label and
        // message views.
        editTextForgotPasswordCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0) {
                    TextView label = (TextView) ForgotPassword.this.findViewById(R.id.textViewForgotPasswordCodeLabel);
                    label.setText(editTextForgotPasswordCode.getHint());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView label = (TextView) ForgotPassword.this.findViewById(R.id.textViewForgotPasswordCodeMessage);
                label.setText(" ");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    TextView label = (TextView) ForgotPassword.this.findViewById(R.id.textViewForgotPasswordCodeLabel);
                    label.setText("");
                }
            }
        });

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String EmailPattern = "[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
                // Empty input is tested first so it gets its own alert instead of the
                // invalid-format one; both tests use trimmed text, as does the user lookup below.
                if(editEmail.getText().toString().trim().isEmpty()){
                    UtilityClass.showAlert(context, getString(R.string.error_msg_email));
                }else if (!editEmail.getText().toString().trim().matches(EmailPattern)) {
                    UtilityClass.showAlert(context, getString(R.string.error_msg_valid_email));
                }else {
                    // Starts the reset request; the result comes back through
                    // forgotPasswordHandler, whose getResetCode moves the screen to its second
                    // stage.
                    AppHelper.getPool().getUser(editEmail.getText().toString().trim())
                            .forgotPasswordInBackground(forgotPasswordHandler);
                }

            }
        });

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check()) {
                    // The user is fetched again from the email field so that onSuccess can sign
                    // out the account whose password was changed.
                    cognitoUser = AppHelper.getPool().getUser(editEmail.getText().toString().trim());

                    forgotPasswordContinuation
                            .setPassword(editTextForgotPasswordPass.getText().toString().trim());
                    forgotPasswordContinuation.setVerificationCode(editTextForgotPasswordCode.getText().toString().trim());
                    // Sends the trimmed password and code; success or failure is then reported to
                    // forgotPasswordHandler's onSuccess or onFailure.
                    forgotPasswordContinuation.continueTask();
                }
            }
        });

    }

    // password regex = 8 to 20 characters with at least one digit and one uppercase letter.

    public boolean check(){
        // The checks run in order and stop at the first failure, each showing one alert: empty
        // password, fewer than 8 characters, the pattern, then an empty code.
        if (editTextForgotPasswordPass.getText().toString().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_empty_password));
            return false;
        }else if (editTextForgotPasswordPass.length() < 8){
            UtilityClass.showAlert(context,getString(R.string.error_forgot_password));
            return false;
        }else if (!editTextForgotPasswordPass.getText().toString().matches("((?=.*\\d)(?=.*[A-Z]).{8,20})")) {
            UtilityClass.showAlert(context, getString(R.string.error_forgot_password));
            return false;
        }else if (editTextForgotPasswordCode.getText().toString().isEmpty()){
            UtilityClass.showAlert(context, getString(R.string.enter_verification));
            return false;
        }else {
            return true;
        }
    }

    /*
     * Handles the forgotten password flow: shows the reset fields once a code is sent
     */
    ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            // Signs out the user that tvReset looked up; once the user confirms the alert, reports
            // RESULT_OK to the caller.
            cognitoUser.signOut();
            UtilityClass.showSuccessAlertWithResponse(context, getString(R.string.password_successfully_changed));
            UtilityClass.setOnOKClickListener(new UtilityClass.OnOKClickListener() {
                @Override
                public void onOK() {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
            // Switches to stage two: the code field, the new-password field and tvReset become
            // visible, while the email field and submit button are removed from the layout with
            // GONE.
            tvReset.setVisibility(View.VISIBLE);
            editTextForgotPasswordCode.setVisibility(View.VISIBLE);
            editTextForgotPasswordPass.setVisibility(View.VISIBLE);
            editEmail.setVisibility(View.GONE);
            submit.setVisibility(View.GONE);
            // The parameter shadows the field, so the activity's copy is assigned explicitly;
            // tvReset needs it later.
            ForgotPassword.this.forgotPasswordContinuation = forgotPasswordContinuation;
            ForgotPassword.this.forgotPasswordContinuation.getParameters().getDestination();
        }

        @Override
        public void onFailure(Exception e) {
            // String.valueOf turns a null message into the text "null", so the contains checks
            // below cannot throw. Known service texts are matched first, then any other
            // AmazonServiceException shows its own error message, and anything else gets the
            // generic alert.
            String message = String.valueOf(e.getMessage());
            Log.e("Failure message",message);
            if (message.contains("Username/client id combination not found")){
                UtilityClass.showAlert(context,getString(R.string.error_email_not_registered));
            }else if (message.contains("Invalid verification code")){
                UtilityClass.showAlert(context,getString(R.string.invalid_verification_code));
            }else if (e instanceof AmazonServiceException){
                UtilityClass.showAlert(context, ((AmazonServiceException) e).getErrorMessage());
            }else {
                UtilityClass.showAlert(context, getString(R.string.aws_error_generic_msg));
            }
            e.printStackTrace();
        }
    };


    /**
     * Alternative check of the same two fields. For the first empty one, password before code, it
     * writes a "cannot be empty" message under the field, gives it an error border and returns;
     * only when both are filled does exit run.
     */
    private void getCode(){
        String newPassword = editTextForgotPasswordPass.getText().toString();
        if ((null == newPassword) || (newPassword.length() < 1)) {
            TextView label = (TextView) findViewById(R.id.textViewForgotPasswordUserIdMessage);
            label.setText(String.format(getString(R.string.error_msg_cannot_be_empty), editTextForgotPasswordPass.getHint()));
            editTextForgotPasswordPass.setBackground(getDrawable(R.drawable.text_border_error));
            return;
        }

        String verCode = editTextForgotPasswordCode.getText().toString();
        if ((null == verCode) || (verCode.length() < 1)) {
            TextView label = (TextView) findViewById(R.id.textViewForgotPasswordCodeMessage);
            label.setText(String.format(getString(R.string.error_msg_cannot_be_empty), editTextForgotPasswordCode.getHint()));
            editTextForgotPasswordCode.setBackground(getDrawable(R.drawable.text_border_error));
            return;
        }
        exit(newPassword, verCode);
    }

    private void exit(String newPass, String code) {
        // Reports RESULT_OK with an empty intent to the caller and closes the screen.
        Intent in = new Intent();
        setResult(RESULT_OK, in);
        finish();
    }
}
