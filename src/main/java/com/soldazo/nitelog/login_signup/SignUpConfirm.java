/*
 * Confirms a Cognito sign-up by sending the code the user typed, and can ask Cognito to resend
 * that code. init() fills the user name and message from the launching intent, wires the text
 * watchers and buttons, and calls reqConfCode() at once when the intent carries "intentType".
 * sendConfCode() and reqConfCode() both check their fields, store the name in userName and hand
 * the work to the SDK's background calls, which report to confHandler or resendConfCodeHandler.
 * Only a successful confirmation opens a dialog with exit set, and that dialog's OK leads to
 * exit(), which replaces the task with Login.
 */
package com.soldazo.nitelog.login_signup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.utils.retrofit.RetrofitResponse;
import com.soldazo.nitelog.utils.retrofit.RetrofitService;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import org.json.JSONException;

public class SignUpConfirm extends AppCompatActivity implements RetrofitResponse {

    private EditText username;
    private EditText confCode;
    private Button confirm;
    private TextView reqCode;
    /**
     * Set from the intent extras, then overwritten by every send or resend attempt; confHandler
     * reads it for the success message, so it names the user from the last attempt.
     */
    private String userName;
    /**
     * Kept so the dialog's OK listener can dismiss the dialog it belongs to; each
     * showDialogMessage call replaces it.
     */
    private AlertDialog userDialog;
    Context context;
    /**
     * Receives the result of confirmSignUpInBackground; on success the dialog is shown with exit
     * true, so pressing OK leaves for Login.
     */
    GenericHandler confHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            showDialogMessage(getString(R.string.success), String.format(getString(R.string.username_verified), userName), true);
        }

        @Override
        public void onFailure(Exception exception) {
            // On failure the code field gets an error border and message; that border is cleared
            // only when the field is emptied and typed into again, through the watcher's
            // beforeTextChanged.
            TextView code = (TextView) findViewById(R.id.textViewConfirmCodeMessage);
            code.setText(getString(R.string.verification_failed));
            confCode.setBackground(getDrawable(R.drawable.text_border_error));
            UtilityClass.showAlert(SignUpConfirm.this, getString(R.string.invalid_verification_code));
        }
    };
    /**
     * Receives the result of resendConfirmationCodeInBackground, which is reached from the resend
     * link or from init when "intentType" is present.
     */
    VerificationHandler resendConfCodeHandler = new VerificationHandler() {

        @Override
        public void onSuccess(final CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
            TextView mainTitle = (TextView) findViewById(R.id.textViewConfirmTitle);
            mainTitle.setText(getString(R.string.verify_your_account));
            // Looks up the code field again and focuses it so the user can type the new code
            // straight away.
            confCode = (EditText) findViewById(R.id.editTextConfirmCode);
            confCode.requestFocus();
            // The dialog is shown with exit false, so dismissing it keeps the user on this screen
            // to enter the code.
            showDialogMessage(getString(R.string.verification_code_sent),
                    String.format(getString(R.string.verification_code_sent_to),
                            verificationCodeDeliveryMedium.getDestination(), verificationCodeDeliveryMedium.getDeliveryMedium()), false);
        }

        @Override
        public void onFailure(final Exception exception) {
            TextView username = (TextView) findViewById(R.id.textViewConfirmUserIdMessage);
            username.setText(getString(R.string.verification_code_resend_failed));
            // The local TextView is also named username, so the EditText field is reached through
            // SignUpConfirm.this.
            SignUpConfirm.this.username.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getString(R.string.verification_code_request_failed), AppHelper.formatException(exception), false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_confirm);
        context = this;

        //Set orientation to portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs after setContentView, because every findViewById in init needs the inflated layout.
        init();
    }

    private void init(){

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "name" key decides the whole branch: without it no field is prefilled and the
            // message asks the user to request a code.
            if (extras.containsKey("name")){
                userName = extras.getString("name");
                username = (EditText) findViewById(R.id.editTextConfirmUserId);
                username.setText(userName);
                confCode = (EditText) findViewById(R.id.editTextConfirmCode);
                confCode.requestFocus();

                if(extras.containsKey("destination"))
                {
                    String destination = extras.getString("destination");
                    String deliveryMed = extras.getString("deliveryMed");
                    TextView msgText = (TextView) findViewById(R.id.textViewConfirmSubtext_1);
                    // If either value is null or empty, the generic sent message is shown in place
                    // of the formatted destination and medium.
                    if(destination==null || deliveryMed==null || destination.length()<=0 || deliveryMed.length()<=0) {
                        msgText.setText(getString(R.string.verification_code_sent));
                    } else {
                        msgText.setText(String.format(getString(R.string.verification_code_sent_to), destination, deliveryMed));
                    }
                }

                // Runs after username has been found and filled above, so reqConfCode reads the
                // name passed in the extras.
                if(extras.containsKey( "intentType")){
                    reqConfCode();
                }
            } else {
                TextView msgText = (TextView) findViewById(R.id.textViewConfirmSubtext_1);
                msgText.setText(getString(R.string.request_verification_code));
            }

        }

        // Found again here because the branch above runs only when "name" is present, and the
        // watchers and buttons below need the field in every case.
        username = (EditText) findViewById(R.id.editTextConfirmUserId);
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only when the field is empty before the change, that is, when the first
                // character arrives, the hint moves to the label and the error border returns to
                // grey.
                if(s.length()==0){
                    TextView label = (TextView)findViewById(R.id.textViewConfirmUserIdLabel);
                    label.setText(username.getHint());
                    username.setBackground(getDrawable(R.drawable.grey_rectangle));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView tvMsg = (TextView)findViewById(R.id.textViewConfirmUserIdMessage);
                // Any edit clears the error message; a single space is used rather than an empty
                // string.
                tvMsg.setText(" ");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the field ends up empty the floating label is cleared again, so it shows
                // only while there is text.
                if(s.length()==0){
                    TextView label = (TextView)findViewById(R.id.textViewConfirmUserIdLabel);
                    label.setText("");
                }
            }
        });
        confCode = (EditText) findViewById(R.id.editTextConfirmCode);
        confCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(s.length()==0){
                    TextView label = (TextView)findViewById(R.id.textViewConfirmCodeLabel);
                    label.setText(confCode.getHint());
                    confCode.setBackground(getDrawable(R.drawable.grey_rectangle));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView tvMsg = (TextView)findViewById(R.id.textViewConfirmCodeMessage);
                tvMsg.setText(" ");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    TextView label = (TextView)findViewById(R.id.textViewConfirmCodeLabel);
                    label.setText("");
                }
            }
        });
        confirm = (Button) findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendConfCode();
            }
        });
        reqCode = (TextView) findViewById(R.id.resend_confirm_req);
        reqCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reqConfCode();
            }
        });
    }

    private void sendConfCode() {

        // The name is lowercased before it is checked and sent; reqConfCode sends the name as
        // typed.
        userName = username.getText().toString().toLowerCase();
        String codeStr = confCode.getText().toString();

        // The name is checked before the code, so when both are empty only the name error is
        // shown, and the method returns without calling Cognito.
        if (userName == null || userName.length()<1) {
            TextView msgText = (TextView) findViewById(R.id.textViewConfirmUserIdMessage);
            msgText.setText(String.format(getString(R.string.error_msg_cannot_be_empty), username.getHint()));
            username.setBackground(getDrawable(R.drawable.text_border_error));
            return;
        }

        if (codeStr == null || codeStr.length()<1) {
            TextView msgText = (TextView) findViewById(R.id.textViewConfirmCodeMessage);
            msgText.setText(String.format(getString(R.string.error_msg_cannot_be_empty), confCode.getHint()));
            confCode.setBackground(getDrawable(R.drawable.text_border_error));
            return;
        }

        // Send confirmation code
        CognitoUser thisUser = AppHelper.getPool().getUser(userName);
        // The true argument is the SDK's forcedAliasCreation flag; the result arrives later on
        // confHandler.
        thisUser.confirmSignUpInBackground(codeStr, true, confHandler);
    }

    private void reqConfCode(){

        userName = username.getText().toString();

        // An empty name marks the field with an error border and returns before any request is
        // made.
        if (userName == null || userName.length()<1) {
            TextView msgText = (TextView) findViewById(R.id.textViewConfirmUserIdMessage);
            msgText.setText(String.format(getString(R.string.error_msg_cannot_be_empty), username.getHint()));
            username.setBackground(getDrawable(R.drawable.text_border_error));
            return;
        }

        // Request a new confirmation code
        CognitoUser thisUser = AppHelper.getPool().getUser(userName);
        thisUser.resendConfirmationCodeInBackground(resendConfCodeHandler);
    }

    @Override
    public void onResponse(int RequestCode, String response) throws JSONException {
    }

    private void showDialogMessage(String title, String body, final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button dismisses the stored dialog and calls exit() only when exit is true; if
        // the dismissal throws, exit() runs whatever the flag says.
        builder.setTitle(title).setMessage(body).setNeutralButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    userDialog.dismiss();
                    if(exit) {
                        exit();
                    }
                } catch (Exception e) {
                    exit();

                }
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }

    private void exit() {

        // Starts a service call with this activity as the RetrofitResponse listener, then moves on
        // without waiting for its response.
        RetrofitService retrofitService = new RetrofitService(context,  SignUpConfirm.this, "", 1, 1);
        retrofitService.callService(false);

        final Handler handler = new Handler();
        // Login opens 200 ms later; the clear-task flags make it the only activity left in the
        // task, so back cannot return here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SignUpConfirm.this, Login.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }, 200);
    }


}
