/*
 * Collects optional profile details after sign-up (first and last name, date of birth, phone,
 * patient ID and a country dial code) and saves them to shared preferences through PreferenceFile.
 * onCreate wires every clickable view to the single onClick switch and builds countrylist from
 * CountryData. Submit saves the fields only after checkValidation passes, and skip saves empty
 * strings instead. Both routes end in moveToDashBoard, which closes this screen. The date field
 * opens an iOS-style wheel picker, and the country field opens a bottom-sheet list whose choice is
 * written into countryCode.
 */
package com.soldazo.nitelog.login_signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.adapter.NewCountryAdapter;
import com.soldazo.nitelog.basic.LearnMore;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.input_filters.CapitalizeFirstCharTextWatcher;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.Countries;
import com.soldazo.nitelog.utils.CountryData;
import com.soldazo.nitelog.utils.NewCountry;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;
import com.bruce.pickerview.popwindow.DatePickerPopWin;

import java.util.ArrayList;
import java.util.Calendar;

public class Signup_EU extends AppCompatActivity implements View.OnClickListener {


    /**
     * Field initialisers run before onCreate, so the activity itself is stored here; it is used as
     * the Context for intents, alerts and the country dialog.
     */
    Context context = this;

    private TextView tvDob, skip, submit,tvLearnMore;
    private EditText firstname, lastname, mobile, etPatientId, countryCode;
    private ImageView ivback;
    private ProgressDialog waitDialog;
    private AlertDialog userDialog;
    Dialog country_items;
    RecyclerView countryrecycle;
    PreferenceFile file;
    /**
     * Filled from today's date each time the picker opens, with the month already made one-based,
     * to set the wheels' starting position.
     */
    int mYear, mMonth, mDay;

    /**
     * Built once in onCreate; countrypopup copies it into a new list for each dialog.
     */
    ArrayList<NewCountry> countrylist = new ArrayList<>();
    /**
     * Holds the picked date as month-day-year numbers without padding; the submit path saves the
     * formatted tvDob text, not this value.
     */
    String backEndDOB = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_eu);


        //Variable initialization
        init();






        // One NewCountry per entry in CountryData.countriesData, in the same order, taking its
        // flag, name and dial code.
        Countries[] countries = CountryData.countriesData;
        for (int j = 0; j < countries.length; j++) {
            NewCountry country = new NewCountry(countries[j].getFlag(), countries[j].getName(), countries[j].getDialCode());
            countrylist.add(country);
        }


    }

    /**
     * Every clickable view is routed to this activity's onClick, which tells them apart by view
     * id.
     */
    private void init() {
        file = new PreferenceFile();
        ivback = (ImageView) findViewById(R.id.ivback);
        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        mobile = (EditText) findViewById(R.id.mobile);
        skip = (TextView) findViewById(R.id.skip);
        submit = (TextView) findViewById(R.id.submit);
        etPatientId = (EditText) findViewById(R.id.etPatientId);
        tvDob = (TextView) findViewById(R.id.tvDob);
        countryCode = (EditText) findViewById(R.id.countryCode);
        tvLearnMore = (TextView) findViewById(R.id.tvLearnMore);


         ivback.setOnClickListener(this);
         submit.setOnClickListener(this);
         tvDob.setOnClickListener(this);
         skip.setOnClickListener(this);
         countryCode.setOnClickListener(this);
         tvLearnMore.setOnClickListener(this);
    }

    private void editTextListener() {
        mobile.setText("001+");
        Selection.setSelection(mobile.getText(), mobile.getText().length());
        mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!s.toString().startsWith("001+")) {
                    mobile.setText("001+");
                    Selection.setSelection(mobile.getText(), mobile.getText().length());

                }

            }
        });
    }

    private void setFirstLetterCapital() {

        firstname.addTextChangedListener(new CapitalizeFirstCharTextWatcher(firstname));
        lastname.addTextChangedListener(new CapitalizeFirstCharTextWatcher(lastname));


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Each case ends with break, so a click runs exactly one branch; unknown ids do nothing.
        switch (v.getId()) {

            case R.id.tvLearnMore: {

                startActivity(new Intent(context, LearnMore.class));
            }
            break;

            case R.id.countryCode: {
                countrypopup();

            }
            break;

            case R.id.ivback:

                onBackPressed();

                break;

            case R.id.skip: {

                // Skipping writes empty strings under all five profile keys, so values saved on an
                // earlier pass are replaced, and PROFILE_FILLED is left untouched.
                file.saveData(this, SharedPreferenceKey.FIRST_NAME, "");
                file.saveData(this, SharedPreferenceKey.LAST_NAME, "");
                file.saveData(this, SharedPreferenceKey.DOB_KEY, "");
                file.saveData(this, SharedPreferenceKey.PHONENUMBER, "");
                file.saveData(this, SharedPreferenceKey.PATIENT_KEY, "");

                moveToDashBoard();

            }
            break;

            case R.id.submit: {

                // Nothing is saved unless checkValidation passes; it shows its own alert when it
                // fails.
                if (checkValidation()) {

                    file.saveData(this, SharedPreferenceKey.FIRST_NAME, firstname.getText().toString());
                    file.saveData(this, SharedPreferenceKey.LAST_NAME, lastname.getText().toString());
                    file.saveData(this, SharedPreferenceKey.DOB_KEY, tvDob.getText().toString());
                    // Phone and patient ID are saved as typed, and empty values are accepted
                    // because checkValidation does not check them.
                    file.saveData(this, SharedPreferenceKey.PHONENUMBER, mobile.getText().toString());
                    file.saveData(this, SharedPreferenceKey.PATIENT_KEY, etPatientId.getText().toString());
                    // Set only on a successful submit, never on skip, so it records that the
                    // profile form was completed.
                    file.savePreferenceBooleanData(this,"PROFILE_FILLED",true);
                    moveToDashBoard();
                }
            }
            break;

            case R.id.tvDob: {
                setDatePickerLikeIos(tvDob);
            }
            break;
            default:
                break;

        }
    }


    private void moveToDashBoard() {

        startActivity(new Intent(context, Dashboard.class));
        // finish() removes this screen, so back from Dashboard does not return to the form.
        finish();
    }


    /**
     * Check for the validation
     *
     * @return true if first name, last name and date of birth are filled in
     */
    private boolean checkValidation() {

        // Fields are checked in order first name, last name, date of birth, and only the first
        // failure is alerted; whitespace alone counts as empty.
        if (firstname.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_first_name));
            return false;
        } else if (lastname.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_last_name));
            return false;
        } else if (tvDob.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg__dob));
            return false;
        }

        return true;
    }

    private void showDialogMessage(String title, String body, final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    userDialog.dismiss();
                    if (exit) {
                    }
                } catch (Exception e) {
                    if (exit) {
                    }
                }
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }


    private void exit(String name) {
        exit(name, null);
    }

    private void showWaitDialog(String message) {
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void exit(String name, String password) {
        Intent intent = new Intent();

        if (password == null) {
            password = "";
        }
        if (name == null) {
            name = "";
        }
        intent.putExtra("name", name);
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void closeWaitDialog() {
        try {

            waitDialog.dismiss();

        } catch (Exception e) {

        }
    }

    private void setDatePickerLikeIos(final TextView tvDob) {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding one gives the one-based month the picker's
        // "year-month-day" string expects; the fourth month reads 3 from Calendar and is sent as
        // 4.
        mMonth = c.get(Calendar.MONTH)+1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(this, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {

                // The picker reports a one-based month; month 3 and day 7 give "3-7-" followed by
                // the year, and the same string is passed to Alerts.changeDateFormat for display.
                backEndDOB = month + "-" + day + "-" + year;
                tvDob.setText(Alerts.changeDateFormat(month + "-" + day + "-" + year));
            }
        }).textConfirm(getResources().getString(R.string.confirm).toUpperCase()) //text of confirm button
                .textCancel(getResources().getString(R.string.cancel).toUpperCase()) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(Color.parseColor("#999999")) //color of cancel button
                .colorConfirm(Color.parseColor("#009900"))//color of confirm button
                .minYear(1900) //min year in loop
                .maxYear(2550) // max year in loop
                .showDayMonthYear(true) // shows like dd mm yyyy
                .dateChose(mYear + "-" + mMonth + "-" + mDay) // date chose when init popwindow
                .build();
        // The result arrives later in onDatePickCompleted; cancelling leaves tvDob and backEndDOB
        // unchanged.
        pickerPopWin.showPopWin(this);

    }

    /**
     * Builds a new dialog on each call, so the search text and list start fresh every time the
     * country field is tapped.
     */
    private void countrypopup() {

        final ArrayList<NewCountry> templist = new ArrayList<>();

        templist.clear();
        // The adapter gets a new list holding the same NewCountry objects, so anything it does to
        // its list leaves countrylist as built in onCreate.
        templist.addAll(countrylist);


        country_items = new Dialog(context);
        country_items.setContentView(R.layout.countrylayout);
        country_items.getWindow().setLayout(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        country_items.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window fills the width, hugs the bottom edge and uses a transparent background with
        // a slide animation, so it behaves like a bottom sheet.
        country_items.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        country_items.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;

        ImageView btnCancel = country_items.findViewById(R.id.btnCancel);
        EditText searchcountry = country_items.findViewById(R.id.search_country);
        countryrecycle = country_items.findViewById(R.id.country_recycle);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                country_items.dismiss();
            }
        });

        countryrecycle.setLayoutManager(new LinearLayoutManager(context));
        final NewCountryAdapter adapter = new NewCountryAdapter(context, templist);
        countryrecycle.setAdapter(adapter);
        // A tap reads the dial code at the reported position from templist, the list the adapter
        // was given, writes it into countryCode and closes the dialog.
        adapter.open(new NewCountryAdapter.Click() {
            @Override
            public void fetchData(int poss, View view) {
                countryCode.setText(templist.get(poss).getCode());
                country_items.dismiss();
            }
        });

        searchcountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke passes the whole current search text to the adapter's filter,
                // not just the change.
                adapter.filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        country_items.show();

    }
}
