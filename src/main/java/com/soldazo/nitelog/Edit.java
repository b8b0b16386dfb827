/*
 * Edits one profile field of the signed-in Cognito user, chosen by the "edit" intent extra:
 * "name", "email", or phone for any other value. onCreate fills the same views differently for
 * each mode and sets one of three flags. An OK click picks the mode from the heading text and
 * calls updateAttribute, whose result comes back through updateHandler. Email takes two clicks:
 * the first sends the new address and, on success, turns the second field into a code field
 * labelled submit. The second click verifies that code through verHandler, which signs the user
 * out and opens Login.
 */
package com.soldazo.nitelog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.soldazo.nitelog.adapter.NewCountryAdapter;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.input_filters.CapitalizeFirstCharTextWatcher;
import com.soldazo.nitelog.login_signup.Login;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.Countries;
import com.soldazo.nitelog.utils.CountryData;
import com.soldazo.nitelog.utils.NewCountry;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar views such as toolText, btn_scan, listBle and the icon views are not declared here, so
 * they come from CommonBluetooth, which also receives every click first through super.onClick.
 */
public class Edit extends CommonBluetooth implements View.OnClickListener {
    private EditText etFamilyName, etFullName, etGivenName, etCode;
    private EditText et_name;
    private EditText lastName;
    private TextView tvOk, tvCancel, tvName, text, text2;
    private CognitoUser user;
    private AlertDialog userDialog;
    private ProgressDialog waitDialog;
    Context context;
    /**
     * onCreate sets exactly one of these, and updateHandler.onSuccess uses them to pick which
     * branch handles the result.
     */
    boolean name, phone, email;
    PreferenceFile preferenceFile;
    String username;
    Dialog country_items;
    ArrayList<NewCountry> countryList = new ArrayList<>();
    RecyclerView countryRecycle;
    /**
     * Counts name-mode successes, because name mode sends three updates that share one handler.
     */
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        context = this;
        init();

        // The caller must supply the "edit" extra, since equalsIgnoreCase is called on its value
        // directly.
        if (getIntent().getStringExtra("edit").equalsIgnoreCase("name")) {
            setToolbarData(String.format(getString(R.string.edit_profile_title), getIntent().getStringExtra("firstName"), getIntent().getStringExtra("lastName")));
            text.setText(getString(R.string.first_name));
            name = true;
            text2.setText(getString(R.string.last_name));
            tvName.setText(getString(R.string.edit_your_name));
            et_name.setText(getIntent().getStringExtra("firstName"));
            etCode.setVisibility(View.GONE);
            lastName.setText(getIntent().getStringExtra("lastName"));
            // Only name mode capitalises the first character of both fields as the user types.
            setFirstLetterCapital();
        } else if (getIntent().getStringExtra("edit").equalsIgnoreCase("email")) {
            setToolbarData(getString(R.string.edit_profile_email));
            text.setText(getString(R.string.email_address));
            tvName.setText(getString(R.string.edit_email));
            text2.setText(getString(R.string.check_email_for_security_code));
            email = true;
            // The second field starts hidden in email mode; updateHandler shows it again as the
            // code field once a code has been sent.
            text2.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
            // onClick reads this label to choose between sending the address and submitting the
            // code, so it must keep containing the send_code string until the code is sent.
            tvOk.setText(getString(R.string.send_code));
            etCode.setVisibility(View.GONE);
            et_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            et_name.setText(getIntent().getStringExtra("email"));
        } else {
            setToolbarData(getString(R.string.edit_profile_change_phone));
            text.setText(getString(R.string.mobile_phone));
            phone = true;
            text2.setVisibility(View.GONE);
            etCode.setVisibility(View.GONE);
            et_name.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The field holds only digits, up to 14; the country_code string is prepended when the
            // number is sent and again when it is saved.
            et_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
            lastName.setVisibility(View.GONE);
            text2.setText(getString(R.string.check_mobile_for_security_code));
            tvName.setText(getString(R.string.edit_your_mobile_number));
            et_name.setText(getIntent().getStringExtra("no"));
        }

        // Builds the full country list once per activity; countryPopup copies it into a new list
        // each time the picker opens.
        Countries[] countries = CountryData.countriesData;
        for (int j = 0; j < countries.length; j++) {
            NewCountry country = new NewCountry(countries[j].getFlag(), countries[j].getName(), countries[j].getDialCode());
            countryList.add(country);
        }
    }

    /**
     * Hides the scan and device-list views and sets the title and icons; ivBluetooth ends up
     * hidden because its last visibility call is GONE.
     */
    private void setToolbarData(String edit_profile) {
        toolText.setText(edit_profile);
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.user));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(context.getResources().getDrawable(R.drawable.dummy_bluetooth));
    }

    private void init() {
        preferenceFile = PreferenceFile.getInstance();
        etFamilyName = findViewById(R.id.etFamilyName);
        etFullName = findViewById(R.id.etFullName);
        etGivenName = findViewById(R.id.etGivenName);
        etCode = findViewById(R.id.etCode);
        et_name = findViewById(R.id.et_name);
        lastName = findViewById(R.id.last_name);
        tvOk = findViewById(R.id.tvOk);
        tvCancel = findViewById(R.id.tvCancel);
        tvName = findViewById(R.id.name);
        text = findViewById(R.id.text);
        text2 = findViewById(R.id.text2);
        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        etCode.setOnClickListener(this);
        // Looks the user up by the email stored in preferences; this field is used only for the
        // sign-out in verHandler.
        user = AppHelper.getPool().getUser(preferenceFile.getPreferenceData(context, SharedPreferenceKey.EMAIL));
    }

    private void showWaitDialog(String message) {
        // Dismisses any earlier dialog first, so the waitDialog field always refers to the one on
        // screen.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    //
    // Result of updating user attributes
    //
    UpdateAttributesHandler updateHandler = new UpdateAttributesHandler() {
        // Called once for each updateAttribute call that succeeds; it closes the shared wait
        // dialog before acting on the mode flag.
        @Override
        public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
            closeWaitDialog();

            if (phone) {
                Alerts.showLog("Phone Success", "onSuccess: ");
                UtilityClass.showSuccessAlertWithResponse(
                        context,
                        getString(R.string.mobile_updated_successfully));
                UtilityClass.setOnOKClickListener(new UtilityClass.OnOKClickListener() {
                    @Override
                    public void onOK() {
                        // The number is read from the field again when OK is pressed and saved
                        // with the same country_code prefix that was sent.
                        preferenceFile.saveData(context, SharedPreferenceKey.PHONE_NUMBER, getString(R.string.country_code) + et_name.getText().toString());
                        finish();
                    }
                });
            }
            // Name mode sends given, family and full name as three separate updates, so this can
            // run up to three times; count then goes 1, 2, 3 and only the first pass shows the
            // alert and saves both names.
            if (name) {
                count++;
                Alerts.showLog("Phone Success", "onSuccess: ");
                try {
                    if (count == 1) {
                        UtilityClass.showSuccessAlertWithResponse(
                                context,
                                getString(R.string.name_updated_successfully));
                        UtilityClass.setOnOKClickListener(new UtilityClass.OnOKClickListener() {
                            @Override
                            public void onOK() {
                                preferenceFile.saveData(context, SharedPreferenceKey.FIRST_NAME, et_name.getText().toString());
                                preferenceFile.saveData(context, SharedPreferenceKey.LAST_NAME, lastName.getText().toString());
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
            // Reaching here means the email attribute was accepted and a confirmation code was
            // sent; the hidden second field becomes a numeric code entry and OK is relabelled
            // submit for the verify step.
            if (email) {
                Toast.makeText(getApplicationContext(), R.string.validation_confirm_code_error,
                        Toast.LENGTH_SHORT).show();
                text2.setVisibility(View.VISIBLE);
                lastName.setVisibility(View.VISIBLE);
                lastName.setInputType(InputType.TYPE_CLASS_NUMBER);
                tvOk.setText(getString(R.string.submit));

            }
        }

        @Override
        public void onFailure(Exception exception) {
            closeWaitDialog();
            showDialogMessage(getString(R.string.update_failed), AppHelper.formatException(exception), false);
        }
    };


    /**
     * type comes from a lookup in AppHelper's sign-up field map; a null or empty result only logs
     * an error, and no request or wait dialog is started.
     */
    private void updateAttribute(String type, String value) {
        if (type != null && type.length() >= 1) {
            // Update the user attributes.
            CognitoUserAttributes userAttributes = new CognitoUserAttributes();
            userAttributes.addAttribute(type, value);
            // A long toast shows the attribute key and the value being sent.
            Toast.makeText(getApplicationContext(), type + ": " + value, Toast.LENGTH_LONG).show();
            showWaitDialog(getString(R.string.loading_updating_msg));
            // Fetches the user again by the stored email instead of using the user field, and
            // sends the single attribute; the answer arrives on updateHandler.
            AppHelper.getPool().getUser(preferenceFile.getPreferenceData(context, SharedPreferenceKey.EMAIL)).updateAttributesInBackground(userAttributes, updateHandler);

        } else {
            Log.e("Attribute", "updateAttribute:null ");
        }
    }

    private void closeWaitDialog() {
        // The exception catch also covers a null waitDialog, so this can be called before any
        // dialog has been shown.
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }


    /**
     * Keeps the built dialog in userDialog so the OK button can dismiss it; if the dismiss throws,
     * onBackPressed runs anyway. Every caller here passes false, so OK normally just closes the
     * dialog.
     */
    private void showDialogMessage(String title, String body, final boolean exitActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setNeutralButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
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
        userDialog = builder.create();
        userDialog.show();

    }

    /**
     * On success closes the wait dialog and toasts that the email changed; on failure shows the
     * email_change_failed dialog with the formatted exception.
     */
    GenericHandler callback = new GenericHandler() {
        @Override
        public void onSuccess() {
            closeWaitDialog();
            Toast.makeText(getApplicationContext(), getString(R.string.your_email_changed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(Exception e) {
            closeWaitDialog();
            showDialogMessage(getString(R.string.email_change_failed), AppHelper.formatException(e), false);
        }
    };
    /**
     * Handles the result of verifying the emailed code. It shows no wait dialog of its own, so
     * onSuccess closes none.
     */
    GenericHandler verHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            Alerts.showLog("Email...verified", "onSuccess: ");
            UtilityClass.showSuccessAlertWithResponse(
                    context,
                    getString(R.string.email_updated_successfully));
            UtilityClass.setOnOKClickListener(new UtilityClass.OnOKClickListener() {
                @Override
                public void onOK() {
                    // After OK, stored preferences are cleared and the Cognito user is signed out
                    // before Login starts. The flags clear the task, so Back cannot return to this
                    // screen.
                    preferenceFile.logout();
                    user.signOut();
                    startActivity(new Intent(context, Login.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            });
        }

        @Override
        public void onFailure(Exception e) {
            closeWaitDialog();
            showDialogMessage(getString(R.string.verification_failed), AppHelper.formatException(e), false);
        }
    };

    @Override
    public void onClick(View v) {
        // The base class handles its own toolbar clicks before this switch runs.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvOk:
                // The mode is detected with contains on the heading strings set in onCreate, not
                // with the flags, so these three strings must not contain one another.
                if (tvName.getText().toString().contains(getString(R.string.edit_your_mobile_number))) {
                    if (!et_name.getText().toString().trim().isEmpty()) {
                        // The value sent is country_code followed by the raw digits; for digits
                        // 5551234 the attribute value is the country_code string directly followed
                        // by 5551234.
                        updateAttribute(AppHelper.getSignUpFieldsC2O().get("Phone number"), getString(R.string.country_code) + et_name.getText().toString());
                    } else {
                        UtilityClass.showAlert(context, getString(R.string.enter_mobile_number));
                    }
                } else if (tvName.getText().toString().contains(getString(R.string.edit_your_name))) {
                    if (checkValidation()) {
                        // Attribute keys are found by using the trimmed hints of etGivenName,
                        // etFamilyName and etFullName as keys into the sign-up map, so those hints
                        // must match the map's keys. The three updates run asynchronously and may
                        // finish in any order.
                        updateAttribute(AppHelper.getSignUpFieldsC2O().get(etGivenName.getHint().toString().trim()), et_name.getText().toString());
                        updateAttribute(AppHelper.getSignUpFieldsC2O().get(etFamilyName.getHint().toString().trim()), lastName.getText().toString());
                        // The full name is the first name as typed plus a space plus the trimmed
                        // last name, while the first name itself is sent untrimmed.
                        updateAttribute(AppHelper.getSignUpFieldsC2O().get(etFullName.getHint().toString().trim()), et_name.getText().toString() + " " + lastName.getText().toString().trim());
                    }
                } else if (tvName.getText().toString().contains(getString(R.string.edit_email))) {
                    if (checkValidationForEmail()) {
                        if (tvOk.getText().toString().contains(getString(R.string.send_code)))
                            updateAttribute(AppHelper.getSignUpFieldsC2O().get("Email"), et_name.getText().toString());
                    }
                    // This check sits outside the validation block. In the submit stage the
                    // address is still validated and an alert shown if it fails, but the code in
                    // the second field is verified for attribute "email" either way.
                    if (tvOk.getText().toString().contains(getString(R.string.submit)))
                        AppHelper.getPool().getUser(preferenceFile.getPreferenceData(context, SharedPreferenceKey.EMAIL))
                                .verifyAttributeInBackground("email", lastName.getText().toString(), verHandler);
                }
                break;
            case R.id.tvCancel:
                Log.e("Cancel000", "onClick: ");
                onBackPressed();
                break;
            case R.id.etCode:
                // Opens the bottom-sheet country picker, which writes the chosen dial code into
                // etCode.
                countryPopup();
                break;
        }
    }

    /**
     * The pattern needs one or more local characters from letters, digits and ._+-, then '@', a
     * domain label, optional dotted labels, and a final dot with letters only; a domain with no
     * dot fails. An empty field gets its own alert before the pattern is checked.
     */
    private boolean checkValidationForEmail() {
        final String EMAIL_PATERN = "[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
        if (et_name.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_email));
            return false;
        } else if (!et_name.getText().toString().trim().matches(EMAIL_PATERN)) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_valid_email));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both names are checked after trimming, so a field holding only spaces fails; the first
     * failing field shows its alert and returns false.
     */
    private boolean checkValidation() {
        if (et_name.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_first_name));
            return false;
        } else if (lastName.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_last_name));
            return false;
        } else {
            return true;
        }
    }

    private void setFirstLetterCapital() {
        // Each field gets its own watcher bound to that field.
        et_name.addTextChangedListener(new CapitalizeFirstCharTextWatcher(et_name));
        lastName.addTextChangedListener(new CapitalizeFirstCharTextWatcher(lastName));
    }

    /**
     * Builds a new dialog each time it opens, backed by a fresh list that holds the same entries
     * as countryList.
     */
    private void countryPopup() {
        ArrayList<NewCountry> tempList = new ArrayList<>();
        tempList.clear();
        tempList.addAll(countryList);

        country_items = new Dialog(context);
        country_items.setContentView(R.layout.countrylayout);
        // The window is set to full width, a transparent background, bottom gravity and an up-down
        // animation, so the picker slides up as a bottom sheet.
        country_items.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        country_items.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        country_items.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        country_items.getWindow().getAttributes().windowAnimations =
                R.style.DialogAnimationUpDown;
        ImageView btnCancel;
        EditText searchCountry;
        btnCancel = country_items.findViewById(R.id.btnCancel);
        searchCountry = country_items.findViewById(R.id.search_country);
        countryRecycle = country_items.findViewById(R.id.country_recycle);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                country_items.dismiss();
            }
        });
        countryRecycle.setLayoutManager(new LinearLayoutManager(context));
        NewCountryAdapter adapter = new NewCountryAdapter(context, tempList);
        countryRecycle.setAdapter(adapter);
        adapter.open(new NewCountryAdapter.Click() {
            @Override
            public void fetchData(int poss, View view) {
                // The clicked position indexes tempList, and its dial code goes into etCode before
                // the picker closes.
                etCode.setText(tempList.get(poss).getCode());
                country_items.dismiss();
            }
        });

        searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current search text to the adapter's filter.
                adapter.filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        country_items.show();

    }
}
