/*
 * Shows a profile form for first and last name, date of birth, phone number and patient ID, and
 * keeps those values in preferences through PreferenceFile. onCreate binds the views and hides the
 * inherited Bluetooth scan controls. Each onResume, when a network is connected, loads the stored
 * values into the fields and locks every filled field behind an edit icon. Clicks then unlock
 * fields, open a date picker, save the form or clear it. When App.IS_EUROPE_COUNTRY is set, name
 * and phone are edited in place; otherwise the Edit screen is opened, and the editStarted flag
 * makes the next resume rebuild this screen.
 */
package com.soldazo.nitelog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;
import com.bruce.pickerview.popwindow.DatePickerPopWin;

import java.util.Calendar;
import java.util.HashMap;

public class Profile_EU extends CommonBluetooth implements View.OnClickListener, UtilityClass.OnOKClickListener {
    private EditText phone;
    PreferenceFile file;
    private ImageView iv_name, iv_email, iv_mob, iv_pass;
    EditText etFirstName, etLastName, etDOB, etPatinetId;
    TextView submit, delete;
    /**
     * Month-day-year string written by both date pickers, kept beside the displayed text, which
     * goes through Alerts.changeDateFormat first.
     */
    String backEndDOB = "";
    private ImageView edit_dob;
    private EditText email;
    /**
     * Today's date, overwritten each time a picker opens and used as its starting value; the two
     * pickers store the month differently (0-based and 1-based).
     */
    int mYear, mMonth, mDay;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so any code reached from the base class's onCreate already
        // sees a context.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_eu);
        // Must follow setContentView, since it changes visibility on the inherited btn_scan and
        // listBle views.
        setToolbarData();
        init();
    }

    /**
     * Only overwrites a field when the stored value is non-null and non-empty, so an empty or
     * missing key leaves whatever text the field already holds.
     */
    private void setdata() {
        Log.e("cadshgd", "setdata: ");
        if (file.getPreferenceData(context, SharedPreferenceKey.PHONENUMBER) != null && !file.getPreferenceData(context, SharedPreferenceKey.PHONENUMBER).equalsIgnoreCase(""))
            phone.setText(file.getPreferenceData(context, SharedPreferenceKey.PHONENUMBER));
        if (file.getPreferenceData(context, SharedPreferenceKey.FIRST_NAME) != null && !file.getPreferenceData(context, SharedPreferenceKey.FIRST_NAME).equalsIgnoreCase(""))
            etFirstName.setText(file.getPreferenceData(context, SharedPreferenceKey.FIRST_NAME));
        if (file.getPreferenceData(context, SharedPreferenceKey.LAST_NAME) != null && !file.getPreferenceData(context, SharedPreferenceKey.LAST_NAME).equalsIgnoreCase(""))
            etLastName.setText(file.getPreferenceData(context, SharedPreferenceKey.LAST_NAME));
        if (file.getPreferenceData(context, SharedPreferenceKey.DOB_KEY) != null && !file.getPreferenceData(context, SharedPreferenceKey.DOB_KEY).equalsIgnoreCase(""))
            etDOB.setText(file.getPreferenceData(context, SharedPreferenceKey.DOB_KEY));
        if (file.getPreferenceData(context, SharedPreferenceKey.PATIENT_KEY) != null && !file.getPreferenceData(context, SharedPreferenceKey.PATIENT_KEY).equalsIgnoreCase(""))
            etPatinetId.setText(file.getPreferenceData(context, SharedPreferenceKey.PATIENT_KEY));
    }

    private  String editStarted="";
    @Override
    protected void onResume() {
        super.onResume();
        // Every tap on either edit icon sets editStarted, so each later resume rebuilds this screen
        // and reloads the stored values; the rebuilt instance starts with an empty editStarted, so
        // this happens once per tap.
        if (!editStarted.isEmpty()){
            recreate();
        }
        Log.e("Profile..", "onResume: ");
        // Without a connection the fields are neither reloaded nor re-locked, so they keep their
        // current text and enabled state.
        if (Alerts.isNetworkConnected(context)) {
            setdata();
            checkData();
        }
    }

    /**
     * Locks each filled field and shows its edit icon, and unlocks each empty field with its icon
     * hidden. INVISIBLE keeps the icon's space in the layout. The name pair locks only when both
     * parts are non-empty. The patient ID has no icon, so once filled it stays locked until delete
     * is used.
     */
    private void checkData() {
        if (
                (!etFirstName.getText().toString().equals("")) && (!etLastName.getText().toString().equals(""))
        ) {
            iv_name.setVisibility(View.VISIBLE);
            etFirstName.setEnabled(false);
            etLastName.setEnabled(false);
        } else {
            iv_name.setVisibility(View.INVISIBLE);
            etFirstName.setEnabled(true);
            etLastName.setEnabled(true);
        }
        if (!etDOB.getText().toString().equals("")) {
            etDOB.setEnabled(false);
            edit_dob.setVisibility(View.VISIBLE);
        } else {
            etDOB.setEnabled(true);
            edit_dob.setVisibility(View.INVISIBLE);
        }
        if (!phone.getText().toString().equals("")) {
            iv_mob.setVisibility(View.VISIBLE);
            phone.setEnabled(false);
        } else {
            iv_mob.setVisibility(View.INVISIBLE);
            phone.setEnabled(true);
        }
        if (!etPatinetId.getText().toString().equals("")) {
            etPatinetId.setEnabled(false);
        } else {
            etPatinetId.setEnabled(true);
        }
    }

    private void setToolbarData() {
        // This screen does not scan for devices, so the inherited scan button and device list are
        // hidden.
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
    }

    private void init() {
        file = new PreferenceFile();
        phone = (EditText) findViewById(R.id.phone);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        iv_mob = (ImageView) findViewById(R.id.iv_mob);
        iv_name = (ImageView) findViewById(R.id.iv_name);
        etDOB = (EditText) findViewById(R.id.etDOB);
        etPatinetId = (EditText) findViewById(R.id.etPatinetId);
        submit = (TextView) findViewById(R.id.submit);
        delete = (TextView) findViewById(R.id.delete);
        edit_dob = (ImageView) findViewById(R.id.edit_dob);
        iv_name.setOnClickListener(this);
        iv_mob.setOnClickListener(this);
        submit.setOnClickListener(this);
        delete.setOnClickListener(this);
        etDOB.setOnClickListener(this);
        edit_dob.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back never just pops this screen; it always restarts the dashboard.
        moveTODashboard();
    }

    private void moveTODashboard() {
        // NEW_TASK together with CLEAR_TASK empties the current task before Dashboard starts, so
        // this profile screen and anything beneath it are removed.
        startActivity(new Intent(context, Dashboard.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onClick(View v) {
        // Passes the click to CommonBluetooth first, so clicks on its own views are still handled
        // before the switch below.
        super.onClick(v);
        switch (v.getId()) {
            // Removes the five stored fields and the PROFILE_FILLED flag, then puts the form into
            // the same state checkData gives for empty fields: every field editable and every icon
            // hidden.
            case R.id.delete:
                file.clearData(this, SharedPreferenceKey.FIRST_NAME);
                file.clearData(this, SharedPreferenceKey.LAST_NAME);
                file.clearData(this, SharedPreferenceKey.DOB_KEY);
                file.clearData(this, SharedPreferenceKey.PHONENUMBER);
                file.clearData(this, SharedPreferenceKey.PATIENT_KEY);
                file.clearPreferenceBooleanData(this, "PROFILE_FILLED");
                etFirstName.setText("");
                etLastName.setText("");
                etDOB.setText("");
                phone.setText("");
                etPatinetId.setText("");
                etFirstName.setEnabled(true);
                etLastName.setEnabled(true);
                etPatinetId.setEnabled(true);
                phone.setEnabled(true);
                etDOB.setEnabled(true);
                iv_mob.setVisibility(View.INVISIBLE);
                edit_dob.setVisibility(View.INVISIBLE);
                iv_name.setVisibility(View.INVISIBLE);
                clearDashboardData();

                break;
            // Outside Europe mode this icon does nothing. In Europe mode, performClick on etDOB
            // reaches the etDOB case below, so the picker opens as if the field were tapped.
            case R.id.edit_dob:
                if(App.IS_EUROPE_COUNTRY) {
                    etDOB.setEnabled(true);
                    etDOB.requestFocus();
                    etDOB.performClick();
                }
                break;
            case R.id.etDOB:
                setDatePickerLikeIos(etDOB);
                break;
            case R.id.iv_mob:
                // Set before the mode check, so both in-place editing and the Edit screen make the
                // next onResume rebuild the activity.
                editStarted="1";
                if(App.IS_EUROPE_COUNTRY) {
                    phone.setEnabled(true);
                    phone.requestFocus();
                    break;
                }
                // Reached only outside Europe mode; the current number goes along under the "no"
                // extra.
                startActivity(new Intent(context, Edit.class).putExtra("edit", "mobile").putExtra("no", phone.getText().toString()));
                break;
            case R.id.iv_name:
                editStarted="1";
                if(App.IS_EUROPE_COUNTRY) {
                    etFirstName.setEnabled(true);
                    etLastName.setEnabled(true);
                    etFirstName.requestFocus();
                    break;
                }
                startActivity(new Intent(context, Edit.class)
                        .putExtra("edit", "name")
                        .putExtra("firstName", etFirstName.getText().toString())
                        .putExtra("lastName", etLastName.getText().toString()));
                break;
            case R.id.submit:
                // Only the names and date of birth are required; phone and patient ID are saved as
                // they are, even when empty, and the texts are saved untrimmed.
                if (checkValidation()) {
                    file.saveData(this, SharedPreferenceKey.FIRST_NAME, etFirstName.getText().toString());
                    file.saveData(this, SharedPreferenceKey.LAST_NAME, etLastName.getText().toString());
                    file.saveData(this, SharedPreferenceKey.DOB_KEY, etDOB.getText().toString());
                    file.saveData(this, SharedPreferenceKey.PHONENUMBER, phone.getText().toString());
                    file.saveData(this, SharedPreferenceKey.PATIENT_KEY, etPatinetId.getText().toString());
                    // Set only after all five values are written; the delete case clears it again.
                    file.savePreferenceBooleanData(this, "PROFILE_FILLED", true);
                    UtilityClass.showSuccessAlert(this, getResources().getString(R.string.saved));
                    setUsername();
                }
                break;
        }
    }


    /**
     * Builds a zero-padded month-day-year string. For example, monthOfYear 2 and dayOfMonth 5 in
     * 1990 give month 3, which maps to "03", and day "05", so backEndDOB becomes "03-05-1990".
     */
    private void setDatePicker(final TextView tvDate) {
        String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String[] Days = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};

        // Get Current Date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                (view, year, monthOfYear, dayOfMonth) -> {
                    String monthAsString = "" + (monthOfYear + 1);
                    for (int i = 0; i < MONTHS.length; i++) {
                        if (i == monthOfYear) {
                            monthAsString = MONTHS[i];
                        }
                    }
                    int month = monthOfYear + 1;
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
                    String exactMonth = String.valueOf(monthValues.get(month));
                    String day;
                    // Days has nine entries, so only days 1 to 9 get a leading zero.
                    if (dayOfMonth <= Days.length) {
                        day = "0" + dayOfMonth;
                    } else {
                        day = "" + dayOfMonth;
                    }
                    backEndDOB = exactMonth + "-" + day + "-" + year;
                    tvDate.setText(Alerts.changeDateFormat(exactMonth + "-" + day + "-" + year));

                }, mYear, mMonth, mDay);

        try {
            // Stops the picker at the current moment, so a birth date in the future cannot be
            // chosen.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        datePickerDialog.show();

    }

    private void setDatePickerLikeIos(final TextView tvDob) {

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to give the 1-based month in the starting
        // value, such as "1990-3-5" for a March date.
        mMonth = c.get(Calendar.MONTH)+1;
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(Profile_EU.this,
                new DatePickerPopWin.OnDatePickedListener() {
                    @Override
                    public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                        // Unlike setDatePicker, no zero padding is applied here: month 3 and day 5
                        // of 1990 give "3-5-1990".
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
        pickerPopWin.showPopWin(Profile_EU.this);


    }

    /**
     * Checks first name, last name and date of birth in that order, after trimming. Only the first
     * empty one triggers an alert, and that stops the check, so a form with whitespace-only names
     * reports only the first name.
     */
    private boolean checkValidation() {
        if (etFirstName.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_first_name));
            return false;
        } else if (etLastName.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_last_name));
            return false;
        } else if (etDOB.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg__dob));
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 222 are used; whichever of the two name extras is present
        // replaces the matching field.
        if (requestCode == 222) {
            if (data.hasExtra("firstName")) {
                etFirstName.setText(data.getStringExtra("firstName"));
            }

            if (data.hasExtra("lastName")) {
                etLastName.setText(data.getStringExtra("lastName"));
            }
        }
    }

    @Override
    public void onOK() {
        // Finishes this screen when the user confirms an alert that reports back through
        // UtilityClass.OnOKClickListener.
        finish();
    }
}
