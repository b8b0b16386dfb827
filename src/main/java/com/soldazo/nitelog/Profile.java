/*
 * Shows the signed-in user's profile from stored preferences and opens edit screens for email,
 * mobile, name and password. Each edit icon sets editStarted before starting its screen. When the
 * activity resumes with that flag set, it recreates itself, and setData refills the fields from
 * preferences only while the network is connected. Back navigation goes to the Dashboard in a
 * fresh task instead of finishing this screen. The toolbar views come from the CommonBluetooth
 * base, and its scan controls are hidden here.
 */
package com.soldazo.nitelog;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

public class Profile extends CommonBluetooth implements View.OnClickListener,UtilityClass.OnOKClickListener {

    private ImageView iv_pass, iv_email, iv_mob, iv_name;
    private EditText phone, email;
    EditText etFirstName,etLastName,etDOB,etPatientId;
    PreferenceFile file;
    Context context;
    /**
     * Non-empty once an edit screen has been opened from this instance; a recreated instance
     * starts with it empty again.
     */
    private String editStarted = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is assigned before anything else because setToolbarData and setData both use it.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        setToolbarData();
        init();

    }

    private void setData() {
        Log.e("setData", "setData: ");
        file = PreferenceFile.getInstance();
        // Email and phone are filled only when their stored value is non-empty, so an empty stored
        // value leaves the field's current text in place.
        if (file.getPreferenceData(context, SharedPreferenceKey.EMAIL) != null && !file.getPreferenceData(context, SharedPreferenceKey.EMAIL).equalsIgnoreCase(""))
            email.setText(file.getPreferenceData(context, SharedPreferenceKey.EMAIL));

        if (file.getPreferenceData(context, SharedPreferenceKey.PHONE_NUMBER) != null && !file.getPreferenceData(context, SharedPreferenceKey.PHONE_NUMBER).equalsIgnoreCase(""))
            phone.setText(file.getPreferenceData(context, SharedPreferenceKey.PHONE_NUMBER).substring(getString(R.string.country_code).length()));

        // Any exception while filling the name, birth date or patient id is swallowed, leaving the
        // later fields unfilled; the stored birth date is reformatted by Alerts.changeDateFormat
        // before it is shown.
        try {
            etFirstName.setText(file.getPreferenceData(context,SharedPreferenceKey.FIRST_NAME));
            etLastName.setText(file.getPreferenceData(context,SharedPreferenceKey.LAST_NAME));
            etDOB.setText(Alerts.changeDateFormat(file.getPreferenceData(context,SharedPreferenceKey.DOB_KEY)));
            etPatientId.setText(file.getPreferenceData(context,SharedPreferenceKey.PATIENT_KEY));
        }catch (Exception e) { }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // editStarted is set when an edit screen is opened. recreate() builds a new instance with
        // editStarted back to "", so the rebuild happens once per return.
        if (!editStarted.isEmpty()) {
            recreate();
        }
        Log.e("Profile..", "onResume: ");
        // Without a connection setData is skipped, so the fields keep whatever they last showed.
        if (Alerts.isNetworkConnected(context)) {
            setData();
        }
    }

    private void setToolbarData() {
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);

        toolText.setText(getString(R.string.profile));
        ivMainIcon .setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);

        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.user));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
        // This GONE overrides the VISIBLE set above, so the Bluetooth icon ends up hidden even
        // though it still gets a drawable.
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(context.getResources().getDrawable(R.drawable.dummy_bluetooth));
    }

    private void init() {
        iv_pass = findViewById(R.id.iv_pass);
        iv_email = findViewById(R.id.iv_email);
        phone = findViewById(R.id.phone);
        email = findViewById(R.id.email);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        iv_mob = findViewById(R.id.iv_mob);
        iv_name = findViewById(R.id.iv_name);
        etDOB = findViewById(R.id.etDOB);
        etPatientId = findViewById(R.id.et_patient_id);

        iv_name.setOnClickListener(this);
        iv_mob.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_pass.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back starts Dashboard with NEW_TASK and CLEAR_TASK, which clears the existing task, so
        // this screen is not left behind on the stack.
        startActivity(new Intent(context, Dashboard.class).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; the switch then reacts only to the four
        // edit icons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_email:
                editStarted = "1";
                // The "edit" extra tells Edit which field to change, and the current value is
                // passed along to prefill it.
                startActivity(new Intent(context, Edit.class).putExtra("edit", "email").
                        putExtra("email", email.getText().toString()));
                break;
            case R.id.iv_mob:
                editStarted = "1";
                startActivity(new Intent(context, Edit.class).putExtra("edit", "mobile").
                        putExtra("no", phone.getText().toString()));
                break;
            case R.id.iv_name:
                editStarted = "1";
                startActivity(new Intent(context, Edit.class).putExtra("edit", "name")
                        .putExtra("firstName",etFirstName.getText().toString())
                        .putExtra("lastName",etLastName.getText().toString()));
                break;
            case R.id.iv_pass:
                editStarted = "1";
                    Intent changePassword = new Intent(context, ChangePassword.class);
                    startActivity(changePassword);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 222, data must be non-null; each name field is updated only if its extra is
        // present.
        if (requestCode == 222) {
            if (data.hasExtra("firstName")){
                etFirstName.setText(data.getStringExtra("firstName"));
            }
            if (data.hasExtra("lastName")){
                etLastName.setText(data.getStringExtra("lastName"));
            }
        }
    }



    @Override
    public void onOK() {
        // Called when an alert's OK button is pressed; it closes this screen.
        finish();
    }
}
