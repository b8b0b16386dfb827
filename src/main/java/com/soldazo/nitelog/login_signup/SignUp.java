/*
 * Collects a new account's name, date of birth, email, optional patient id and optional mobile
 * number, checks them locally, and registers the account with the Cognito user pool in the
 * background. Submitting runs checkValidation first. Only when it passes are the values turned
 * into user attributes, whose names come from looking up the hints of hidden fields in
 * AppHelper.getSignUpFieldsC2O(), and a wait dialog stays up until signUpHandler answers. The date
 * picker and the country dialog write shared state (backEndDOB and the countryCode field) that the
 * submit path reads later. A confirmed account ends the screen with RESULT_OK and the username; an
 * unconfirmed one opens SignUpConfirm with the code delivery details.
 */
package com.soldazo.nitelog.login_signup;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.adapter.NewCountryAdapter;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.basic.LearnMore;
import com.soldazo.nitelog.basic.TermsCondition;
import com.soldazo.nitelog.input_filters.CapitalizeFirstCharTextWatcher;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.Countries;
import com.soldazo.nitelog.utils.CountryData;
import com.soldazo.nitelog.utils.NewCountry;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as the click listener for every tappable view bound in init, and onClick dispatches on the
 * view id.
 */
public class SignUp extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivBack;
    /**
     * The text of etGivenName, etFamilyName, etName, etPatientIdBackend and etMobile is never read
     * here; only their hints are used, as keys that map to Cognito attribute names.
     */
    private EditText firstName, lastName, etGivenName, etFamilyName, etPatientId, etPatientIdBackend, etName,countryCode,etMobile;
    private EditText mobile;
    private EditText password;
    private EditText re_password;
    /**
     * Only the hint of emailBackend is used, as the key for the email attribute name.
     */
    private EditText email, emailBackend;
    private TextView submit;
    private TextView tvLearnMore;
    /**
     * Only the hint of tvDobBackend is used, as the key for the birthdate attribute name; tvDob
     * shows the picked date.
     */
    private TextView tvDob, tvDobBackend;
    private TextView alreadyAcc;
    private TextView tvPrivacyPolicy;
    private TextView tvTermsOfUse;
    private EditText v_email;
    ImageView ivPwdInfo;

    /**
     * Set on submit to the lowercased, trimmed email and read later by the handler callbacks and
     * exit, so it must be assigned before signUpInBackground is called.
     */
    private String usernameInput;
    private String userPassword;

    /**
     * Stays null until the first showWaitDialog call; closeWaitDialog tolerates that.
     */
    private ProgressDialog waitDialog;
    private AlertDialog userDialog;

    Context context = this;
    /**
     * Filled once in onCreate; countryPopup copies it each time it opens.
     */
    ArrayList<NewCountry> countryList = new ArrayList<>();
    RecyclerView countryRecycle;
    Dialog country_items;

    /**
     * Holds today's date, refreshed on each setDatePicker call and used as the picker's starting
     * date.
     */
    int mYear;
    int mMonth;
    int mDay;
    /**
     * Empty until a date is picked; submit sends the birthdate attribute only when it is
     * non-empty, in month-day-year form.
     */
    String backEndDOB = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        init();

        // Converts each Countries entry, in order, into a NewCountry holding its flag, name and
        // dial code for the country picker.
        Countries[] data = CountryData.countriesData;
        for (int index = 0; index < data.length; index++) {
            NewCountry country = new NewCountry(data[index].getFlag(), data[index].getName(), data[index].getDialCode());
            countryList.add(country);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; it also
     * routes each listed view's clicks to onClick.
     */
    private void init() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        mobile = (EditText) findViewById(R.id.mobile);
        ivPwdInfo = (ImageView) findViewById(R.id.iv_pwd_info);
        password = (EditText) findViewById(R.id.password);
        re_password = (EditText) findViewById(R.id.re_password);
        email = (EditText) findViewById(R.id.email);
        emailBackend = (EditText) findViewById(R.id.emailBackend);
        submit = (TextView) findViewById(R.id.submit);

        etGivenName = (EditText) findViewById(R.id.etGivenName);
        etPatientId = (EditText) findViewById(R.id.etPatientId);
        etPatientIdBackend = (EditText) findViewById(R.id.etPatientIdBackend);
        tvDob = (TextView) findViewById(R.id.tvDob);
        tvDobBackend = (TextView) findViewById(R.id.tvDobBackend);

        alreadyAcc = (TextView) findViewById(R.id.already_acc);
        tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        tvTermsOfUse = (TextView) findViewById(R.id.tvTermsOfUse);

        etName = (EditText) findViewById(R.id.etName);
        etFamilyName = (EditText) findViewById(R.id.etFamilyName);

        countryCode= findViewById(R.id.countryCode);
        etMobile= findViewById(R.id.etMobile);
        tvLearnMore= findViewById(R.id.tvLearnMore);

        //Set Event Listener
        ivPwdInfo.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        alreadyAcc.setOnClickListener(this);
        submit.setOnClickListener(this);
        tvDob.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
        tvTermsOfUse.setOnClickListener(this);
        countryCode.setOnClickListener(this);
        tvLearnMore.setOnClickListener(this);


    }

    private void setFirstLetterCapital() {
        firstName.addTextChangedListener(new CapitalizeFirstCharTextWatcher(firstName));
        lastName.addTextChangedListener(new CapitalizeFirstCharTextWatcher(lastName));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_pwd_info:
                passwordInfoPopUp();
                break;
            case R.id.already_acc:
                startActivity(new Intent(context, Login.class));
                break;
            case R.id.submit:
                if (checkValidation()) {
                    CognitoUserAttributes userAttributes = new CognitoUserAttributes();

                    usernameInput = email.getText().toString().toLowerCase().trim();
                    String userPasswordInput = password.getText().toString().trim();
                    userPassword = userPasswordInput;

                    String fullName = this.firstName.getText().toString().trim() + this.lastName.getText().toString().trim();

                    String givenName = this.firstName.getText().toString().trim();
                    if (givenName != null && givenName.length() > 0) {
                        // Each attribute name is found by using a hidden field's hint as a key
                        // into getSignUpFieldsC2O(), so changing a hint string in the layout
                        // changes which attribute receives the value.
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(etGivenName.getHint()), givenName);
                    }

                    String lastName = this.lastName.getText().toString().trim();
                    if (lastName != null && lastName.length() > 0) {
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(etFamilyName.getHint()), lastName);

                    }
                    // Replaces the earlier joined value with a space-separated one, so "Ann" and
                    // "Lee" give "Ann Lee"; validation requires both names, so this value is never
                    // empty.
                    fullName =  this.firstName.getText().toString().trim() + " "+ this.lastName.getText().toString().trim();
                    if (fullName != null && fullName.length() > 0) {
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(etName.getHint()), fullName);
                    }

                    // Sends the month-day-year value built by the date picker, not the displayed
                    // tvDob text.
                    String dOb = backEndDOB;
                    if (dOb != null && dOb.length() > 0) {
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(tvDobBackend.getHint()), dOb);
                    }

                    String patientId = etPatientId.getText().toString().trim();
                    if (patientId != null && patientId.length() > 0) {
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(etPatientIdBackend.getHint()), patientId);
                    }

                    String userEmail = email.getText().toString();
                    if (userEmail != null && userEmail.length() > 0) {
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(emailBackend.getHint()), userEmail);
                    }

                    // The mobile number is optional and is sent untrimmed, with the prefix joined
                    // directly in front: "+44" and "7700123456" give "+447700123456".
                    String mobileNo = mobile.getText().toString();
                    if (mobileNo != null && mobileNo.length() > 0) {
                        // The code picked in countryPopup is the prefix; +1 (the field's hint) if none.
                        String dialCode = countryCode.getText().toString();
                        userAttributes.addAttribute(AppHelper.getSignUpFieldsC2O().get(etMobile.getHint()), (dialCode.isEmpty() ? "+1" : dialCode) + mobileNo);
                    }


                    // Either handler callback closes this dialog before it shows its own result.
                    showWaitDialog(getString(R.string.loader_signing_up));
                    // Passes null for validation data; the outcome arrives asynchronously on
                    // signUpHandler.
                    AppHelper.getPool().signUpInBackground(usernameInput, userPasswordInput, userAttributes, null, signUpHandler);
                }
                break;
            case R.id.tvDob:
                setDatePicker(tvDob);
                break;

            case R.id.tvPrivacyPolicy:
                // Both legal links open TermsCondition and differ only in the extra they attach.
                startActivity(new Intent(context, TermsCondition.class).putExtra("policy", "policy"));
                break;
            case R.id.tvTermsOfUse:
                startActivity(new Intent(context, TermsCondition.class).putExtra("terms", "terms"));
                break;
            case R.id.countryCode:
                countryPopup();
                break;
            case R.id.tvLearnMore:
                startActivity(new Intent(context, LearnMore.class));
                break;
        }
    }

    /**
     * Shows the password rules in a dialog whose OK button only closes it.
     */
    private void passwordInfoPopUp() {
        new AlertDialog.Builder(SignUp.this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.password_warning_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    // Simple call backs for the new user registering
    SignUpHandler signUpHandler = new SignUpHandler() {

        @Override
        public void onSuccess(final CognitoUser user, final boolean signUpConfirmationState,
                              final CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            // Check signUpConfirmationState to see if the user is already confirmed
            closeWaitDialog();
            // A confirmed account gets a success dialog, and its OK button calls exit to return
            // the username to the caller.
            if (signUpConfirmationState) {
                // User is already confirmed
                showDialogMessage(getString(R.string.sign_up_successful), String.format(getString(R.string.username_confirmed), usernameInput), true);
            } else {
                // User is not confirmed
                Alerts.showLog("confirm email", "");
                // An unconfirmed account must enter the code sent to the reported destination,
                // which is handled in SignUpConfirm.
                confirmSignUp(cognitoUserCodeDeliveryDetails);
            }
        }

        @Override
        public void onFailure(final Exception exception) {
            closeWaitDialog();
            // A failure whose message names UsernameExistsException is shown as an
            // already-registered email; every other failure shows the formatted exception.
            if (String.valueOf(exception.getMessage()).contains("UsernameExistsException")) {
                showDialogMessage(getString(R.string.sign_up_failed), getString(R.string.error_email_exsited), false);
                return;
            }
            showDialogMessage(getString(R.string.sign_up_failed), AppHelper.formatException(exception), false);
        }
    };

    /**
     * Checks the fields top to bottom in this order: first name, last name, date of birth, email
     * presence and format, password presence, length and strength, then confirmation presence and
     * match. It stops at the first failure, shows one alert for it and returns false.
     */
    private boolean checkValidation() {
        String emailPattern = "[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
        if (firstName.getText().toString().trim().isEmpty()) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_first_name));
            return false;
        }  else if (lastName.getText().toString().trim().isEmpty()) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_last_name));
            return false;
        }
        else if (tvDob.getText().toString().trim().isEmpty()) {

            UtilityClass.showAlert(context, getString(R.string.error_msg__dob));
            return false;
        }


        else if (email.getText().toString().trim().isEmpty()) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_email));


            return false;
        } else if (!email.getText().toString().trim().matches(emailPattern)) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_valid_email));

            return false;
        } else if (password.getText().toString().trim().isEmpty()) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_empty_password));


            return false;
        }
        else if (password.length() < 8) {
            UtilityClass.showAlert(context, getString(R.string.password_error_msg));
            return false;

        }

        else if (!password.getText().toString().matches("((?=.*\\d)(?=.*[A-Z]).{8,20})")) {
            UtilityClass.showAlert(context, getString(R.string.password_error_msg));
            return false;

        }

        else if (re_password.getText().toString().trim().isEmpty()) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_reenter_password));


            return false;
        } else if (!re_password.getText().toString().trim().equals(password.getText().toString().trim())) {

            UtilityClass.showAlert(context, getString(R.string.error_msg_password_not_match));


            return false;
        } else
            return true;
    }

    /**
     * Hands the username and the code delivery details to SignUpConfirm and starts it with request
     * code 10.
     */
    private void confirmSignUp(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
        Intent intent = new Intent(SignUp.this, SignUpConfirm.class);
        intent.putExtra("source", "signup");
        intent.putExtra("name", usernameInput);
        intent.putExtra("destination", cognitoUserCodeDeliveryDetails.getDestination());
        intent.putExtra("deliveryMed", cognitoUserCodeDeliveryDetails.getDeliveryMedium());
        intent.putExtra("attribute", cognitoUserCodeDeliveryDetails.getAttributeName());
        startActivityForResult(intent, 10);
    }

    /**
     * Builds the dialog and keeps it in userDialog. Its OK button dismisses it and, when exit is
     * true, ends the activity, which still happens if dismiss throws.
     */
    private void showDialogMessage(String title, String body, final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title).setMessage(body).setNeutralButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    userDialog.dismiss();
                    if (exit) {
                        exit(usernameInput);
                    }
                } catch (Exception e) {
                    if (exit) {
                        exit(usernameInput);
                    }
                }
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }

    /**
     * Closes any previous wait dialog first, so at most one stays open.
     */
    private void showWaitDialog(String message) {
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void exit(String userName) {
        exit(userName, null);
    }

    /**
     * Replaces null arguments with "", so the caller always gets both extras as strings;
     * exit(String) passes a null password, so "password" comes back as "".
     */
    private void exit(String userName, String password) {
        Intent intent = new Intent();
        if (password == null) {
            password = "";
        }
        if (userName == null) {
            userName = "";
        }
        intent.putExtra("name", userName);
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Swallows any exception, including the NullPointerException thrown before any wait dialog
     * exists, so callbacks can call it unconditionally.
     */
    private void closeWaitDialog() {
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a date picker that starts at today and writes the chosen date both to tvDate and to
     * backEndDOB.
     */
    private void setDatePicker(TextView tvDate) {

        String[] MONTHS = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String[] Days = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"};
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.CustomDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                String getMonth = "";
                for (int i = 0; i < MONTHS.length; i++) {
                    if (i == monthOfYear) {
                        getMonth = MONTHS[i];
                    }
                }


                // DatePicker months are 0-based, so one is added before the two-digit lookup,
                // making March (2) become "03".
                int curMonth = monthOfYear + 1;
                HashMap<Integer, String> monthValues = new HashMap<>();
                monthValues.put(1, "01");
                monthValues.put(2, "02");
                monthValues.put(3, "03");
                monthValues.put(4, "04");
                monthValues.put(5, "05");
                monthValues.put(6, "06");
                monthValues.put(7, "07");
                monthValues.put(8, "08");
                monthValues.put(9, "09");
                monthValues.put(10, "10");
                monthValues.put(11, "11");
                monthValues.put(12, "12");

                String exactMonth = String.valueOf(monthValues.get(curMonth));
                String exactDay = "";
                // Days has 9 entries, so only days 1 to 9 get a leading zero. Picking 7 March 1990
                // gives "03", "07" and a backEndDOB of "03-07-1990", while day 12 stays "12".
                if (dayOfMonth <= Days.length) {
                    exactDay = "0" + dayOfMonth;
                } else {
                    exactDay = "" + dayOfMonth;
                }
                //MM-dd-yyyy
                backEndDOB = String.format("%s-%s-%d", exactMonth, exactDay, year);
                // The displayed text passes the same string through Alerts.changeDateFormat, so
                // what tvDate shows may differ from backEndDOB.
                tvDate.setText(Alerts.changeDateFormat(String.format("%s-%s-%d", exactMonth, exactDay, year)));


            }

        }, mYear, mMonth, mDay);
        try {
            // Blocks dates after now. A failure here is only printed, and the dialog is still
            // shown.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        datePickerDialog.show();

    }

    private void countryPopup() {
        // Hands the adapter a fresh copy of countryList on every opening, rather than countryList
        // itself.
        ArrayList<NewCountry> tempList = new ArrayList<>();
        tempList.clear();
        tempList.addAll(countryList);

        // Builds a new dialog on each call, laid out full width at the bottom of the screen with a
        // transparent background.
        country_items = new Dialog(context);
        country_items.setContentView(R.layout.countrylayout);
        country_items.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        country_items.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        country_items.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        country_items.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        ImageView btnCancel = (ImageView) country_items.findViewById(R.id.btnCancel);
        EditText searchCountry = (EditText) country_items.findViewById(R.id.search_country);
        countryRecycle = (RecyclerView) country_items.findViewById(R.id.country_recycle);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                country_items.dismiss();
            }
        });
        countryRecycle.setLayoutManager(new LinearLayoutManager(context));
        final NewCountryAdapter adapter = new NewCountryAdapter(context, tempList);
        countryRecycle.setAdapter(adapter);
        adapter.open(new NewCountryAdapter.Click() {
            @Override
            public void fetchData(int poss, View view) {
               // Reads the dial code from tempList at the clicked position and writes it into
               // countryCode, which submit later puts in front of the mobile number.
               countryCode.setText(tempList.get(poss).getCode());
                country_items.dismiss();
            }
        });
        searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Re-filters the adapter on each change, using the whole current search text.
                adapter.filter(String.valueOf(s));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        country_items.show();
    }


}
