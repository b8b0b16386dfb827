/*
 * Runs a settings screen that reads therapy parameters from a connected Bluetooth device and
 * writes user changes back to it as short byte messages. On create it starts a loading dialog, a
 * one-second poll that waits until three replies (first bytes 113, 115 and -52) have arrived, and
 * a one-shot four-second fallback that re-requests whichever of them is still missing. Replies
 * come in through a local broadcast whose byte array is routed by its third byte into fields and
 * views, and picker dialogs built from cached value lists send the chosen value back to the
 * device. The sleep start time is instead stored in preferences and App, and outside the
 * IS_EUROPE_COUNTRY case it is also pushed to the signed-in Cognito user as an attribute.
 */
package com.soldazo.nitelog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.soldazo.nitelog.adapter.ComplianceRangeAdapter;
import com.soldazo.nitelog.adapter.CustomSpinnerAdapter;
import com.soldazo.nitelog.adapter.DoubleRangeAdapter;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.dashboard.CurrentDevice;
import com.soldazo.nitelog.model.CustomSpinnerModel;
import com.soldazo.nitelog.sleep.SleepTime;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Settings extends CommonBluetooth implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Action the settings receiver registered in onStart filters on; the reply bytes are read from
     * the extra named by settingsBroadcastIntentData.
     */
    public static final String settingsBroadcastIntentAction = "settingsIntentAction";
    public static final String settingsBroadcastIntentData = "settingsIntentData";
    Context context;
    Spinner zAuto;
    private LinearLayout llRampTime, llRampStartPressure, llSleepStartTime;
    private ImageView ivCpap, ivApap;
    private TextView tvCpapPressure, tvRampStatus, tvApapPressureRange, tv_sleepTime, txtRampStartPressure, txtRampTime;
    private ImageView ivRampPressure, ivRampTime, ivSleepStartTime, ivAuto, ivOperationMode, ivZBreath;
    private Switch switchAutoStartMode;
    ProgressDialog dialog1;
    LinearLayout ll_z_auto;
    /**
     * Set from each treatment-mode reply: eAPAP when the payload byte is 1, eCPAP for any other
     * value.
     */
    private enumTreatmentType eTreatmentType;
    PreferenceFile file;
    private Dialog waitDialog;
    private Dialog userDialog;
    /**
     * Gates the breath-mode reply and swallows the spinner's first selection callback, so the
     * selection made while showing the device's value is not sent back as a set command.
     */
    private boolean isFirst = true;
    /**
     * These three flags are what checkDataStatus polls; each turns true only when its matching
     * reply arrives and is never reset.
     */
    private boolean treatmentModeReceived = false;
    private boolean breathModeReceived = false;
    private boolean switchReceived = false;
    private double apapMinPressure = 0.0, apapMaxPressure = 0.0;
    private double cpapPressure = 0.0;
    private int rampTime = 0;
    private int breathMode = 0;
    private double rampStartPressure = 0.0;
    private boolean isAutoStartAvailable = false, isAutoModeOn = false;
    /**
     * Index into sleepTimeModelCache used to preselect a row in the sleep dialog; stays 0 until a
     * stored value matches or the user picks one.
     */
    private int selectedSleepIndex;
    private ProgressDialog loadingSettings;
    /**
     * Last ramp value string returned to onActivityResult under request code 1.
     */
    String sRampValue = "";

    /**
     * Spinner entries in the same order as the index sent in the breath-mode set message, so
     * position 0 maps to z_breathe_1.
     */
    ArrayList<String> zBreathList = new ArrayList<>();
    /**
     * Ramp-time choices and ramp start pressures are filled lazily on the first showCustomDialog
     * call of each kind and then reused.
     */
    ArrayList<Integer> rampTimeList = new ArrayList<>();
    ArrayList<Double> plist = new ArrayList<>();
    /**
     * Sleep time choices; must be filled before onResume calls setSleepStartTime, which onCreate
     * guarantees by building the sleep dialog once without showing it.
     */
    ArrayList<CustomSpinnerModel> sleepTimeModelCache = new ArrayList<>();

    /**
     * Views are bound before any listener or dialog setup because initializeSettingsActivity
     * assigns every field used below; the inherited scan button and device list are hidden since
     * this screen only talks to an already connected device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = Settings.this;
        ivMainIcon.setVisibility(View.VISIBLE);
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);


        file = PreferenceFile.getInstance();

        dialog1 = new ProgressDialog(Settings.this);
        initializeSettingsActivity();

        // intialize
        loadingSettings = new ProgressDialog(context);
        // Touching outside or pressing back can close the loading dialog early; the poll and
        // fallback keep running and later dismiss calls are guarded by isShowing.
        loadingSettings.setCanceledOnTouchOutside(true);
        loadingSettings.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        // The dialog is shown before checkDataStatus starts so the first poll, one second later,
        // has something to dismiss.
        showSettingsProgressDialog("Loading Data..Please Wait");
        checkDataStatus();
        // Runs once, separately from the polling loop: after four seconds it closes the loading
        // dialog even if replies are still missing, while checkDataStatus keeps polling until they
        // come.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // after 4 seconds request any data not yet received using commands
                if (!treatmentModeReceived)
                    Send_MSG_GetZ1_Treatment_Mode();
                if (!breathModeReceived)
                    Send_MSG_GetZ1_Breathe_Mode();
                if (!switchReceived)
                    Send_MSG_GetDeviceColor();
                dismissSettingsProgressDialog();
            }
        }, 4000L);


        // Three labels, matching the three enumBreathType constants and the breath-mode indices 0
        // to 2.
        zBreathList.add(getString(R.string.z_breathe_1));
        zBreathList.add(getString(R.string.z_breathe_2));
        zBreathList.add(getString(R.string.z_breathe_3));

        // Built without showing (second argument false) only to fill rampTimeList, plist and
        // sleepTimeModelCache early; the sleep cache must exist before onResume runs
        // setSleepStartTime.
        showCustomDialog(enumDialogParameterType.eRampTime, false);
        showCustomDialog(enumDialogParameterType.eRampStartPressure, false);
        showCustomDialog(enumDialogParameterType.eSleepStartTime, false);

        // Clicking anywhere on the row forwards to the spinner so it opens its list as if tapped
        // directly.
        ll_z_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zAuto.performClick();
            }
        });
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_setting));
        toolText.setText(getString(R.string.settings));
        // Only warns; the screen still opens and later writes go to SendMessage whatever the
        // connection state.
        if (!mBluetoothHelper.isConnected()) {
            Toast.makeText(context, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
        }


        setInitialValues();
    }

    /**
     * Re-posts itself every second, e.g. replies at 0.5 s, 1.8 s and 2.6 s end the loop on the
     * third check at about 3 s; if a reply never arrives it keeps polling until the activity is
     * finishing.
     */
    private void checkDataStatus() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // check for all data is received or not
                // if received then cancel progress dialog
                // if not then check again later, unless the screen is finishing
                if (treatmentModeReceived && breathModeReceived && switchReceived) {
                    dismissSettingsProgressDialog();
                } else if (!isFinishing()) {
                    checkDataStatus();
                }
            }
        }, 1000L);
    }

    /**
     * Both dismiss and cancel are called on the same dialog; the isShowing guard makes repeated
     * calls from the poll and the fallback harmless.
     */
    private void dismissSettingsProgressDialog() {
        if (loadingSettings != null && loadingSettings.isShowing()) {
            loadingSettings.dismiss();
            loadingSettings.cancel();
        }
    }

    /**
     * The message argument becomes the visible dialog text; cancelable is set after show, so back
     * can close it once it is on screen.
     */
    private void showSettingsProgressDialog(String debugMessage) {
        if (loadingSettings != null) {
            loadingSettings.setMessage(debugMessage);
            loadingSettings.show();
            loadingSettings.setCancelable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both receivers are registered here and unregistered in onStop, so replies and connection
        // changes are only handled while the screen is visible.
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsBroadcastReceiver, new IntentFilter(settingsBroadcastIntentAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.bleConnectDisconnectReceiver, new IntentFilter(bleStatusBroadcastIntent));
    }

    @Override
    protected void onStop() {
        // The settings service started in onResume is stopped before super.onStop and before the
        // receivers are removed.
        stopSettingsService();
        super.onStop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.bleConnectDisconnectReceiver);
        Log.d("onStop: ", "called");
    }

    private void setInitialValues() {
    }

    /**
     * Called from the first breath-mode reply, so the spinner has no adapter until the device
     * answers.
     */
    private void setZBreathAdapter() {
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_layout, zBreathList);
        zAuto.setAdapter(adapter);
        // Making the spinner non-focusable keeps focus away from it; selection still works through
        // clicks on the spinner or its row.
        zAuto.setFocusable(false);
        zAuto.setFocusableInTouchMode(false);

        zAuto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("onItemSelected: ", zBreathList.get(position));
                // The first callback follows the setSelection made with the device's own value;
                // returning here clears isFirst so every later user choice is sent.
                if (isFirst) {
                    isFirst = false;
                    return;
                }

                // The chosen position goes out as the third byte of the set message, e.g.
                // z_breathe_3 sends position 2.
                if (mBluetoothHelper.isConnected())
                    Send_MSG_SetZ1_Breathe_Mode(position);
                else
                    Toast.makeText(context, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    // 115
    private void Send_MSG_GetZ1_Breathe_Mode() {
        // In each three-byte request the second byte equals the array length and the third byte is
        // left at Java's default of 0; the reply to this one is routed by third byte 115.
        byte[] message = new byte[3];
        message[0] = 115;
        message[1] = 3;
        SendMessage(message);
    }

    /**
     * Its reply, with third byte 113 and length 6, sets the treatment type and the radio images.
     */
    private void Send_MSG_GetZ1_Treatment_Mode() {
        byte[] message = new byte[3];
        message[0] = 113;
        message[1] = 3;
        SendMessage(message);
    }

    // -52
    private void Send_MSG_GetDeviceColor() {
        // Reply routing keys on third byte -52; a payload byte of 1 turns the auto start switch
        // on.
        byte[] message = new byte[3];
        message[0] = -52;
        message[1] = 3;
        SendMessage(message);
    }

    private void Send_MSG_GetAPAPMinimumPressure() {
        byte[] message = new byte[]{};
        SendMessage(message);
    }

    // 117
    private void Send_MSG_GetCPAPTreatmentPressure() {
        // Reply branch 117 reads its payload byte as unsigned tenths, e.g. 100 becomes 10.0.
        byte[] message = new byte[3];
        message[0] = 117;
        message[1] = 3;
        SendMessage(message);
    }

    // 119
    private void Send_MSG_GetAPAPMaximumPressure() {
        // Reply branch 119 stores apapMaxPressure as unsigned byte over ten, e.g. 150 gives 15.0.
        byte[] message = new byte[3];
        message[0] = 119;
        message[1] = 3;
        SendMessage(message);
    }

    /**
     * Four-byte set messages keep the length in the second byte and the value in the third; the
     * fourth byte stays 0.
     */
    private void Send_MSG_SetZ1_Breathe_Mode(int zBreathIndex) {
        byte[] message = new byte[4];
        message[0] = 114;
        message[1] = 4;
        message[2] = (byte) zBreathIndex;
        SendMessage(message);
    }


    // 124
    private void Send_MSG_SetRampMinimumPressure(double rampStartPressureTemp) {
        // The pressure is sent in tenths and narrowed to one byte, e.g. 4.5 gives 45, while 20.0
        // gives 200, which Java stores as -56 with the same 8-bit pattern.
        byte[] message = new byte[4];
        message[0] = 124;
        message[1] = 4;
        message[2] = (byte) (rampStartPressureTemp * 10);
        SendMessage(message);
    }

    // 122

    private void Send_MSG_SetRampTime(int rampTimeValue) {
        // Ramp time from rampTimeList goes out as a whole byte, e.g. 45 stays 45; all list values
        // fit in a signed byte.
        byte[] message = new byte[4];
        message[0] = 122;
        message[1] = 4;
        message[2] = (byte) rampTimeValue;
        SendMessage(message);
    }

    // -53
    private void Send_MSG_SetDeviceColor(byte data) {
        // Sends 1 or 0 in the third byte for the auto start switch state chosen in
        // onCheckedChanged.
        byte[] message = new byte[4];
        message[0] = -53;
        message[1] = 4;
        message[2] = data;
        SendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The switch is hidden when the current device lacks auto start, but the settings service
        // is still started with that flag.
        isAutoStartAvailable = CurrentDevice.isAutoStartAvailable();
        if (!isAutoStartAvailable) {
            switchAutoStartMode.setVisibility(View.GONE);
        }

        startSettingsService(isAutoStartAvailable);

        // Only restores the sleep row when a value was stored earlier by the sleep dialog under
        // the same key.
        if (file.getPreferenceData(context, "custom:sleepTime") != null) {
            setSleepStartTime(App.getSleepStartHour());
        }

    }

    /**
     * Matches by exact double equality against the cached actual values; if nothing matches,
     * selectedSleepIndex and the displayed text are left as they were.
     */
    private void setSleepStartTime(double value) {
        if (sleepTimeModelCache.size() > 0)
            for (int i = 0; i < sleepTimeModelCache.size(); i++) {
                CustomSpinnerModel sModel = sleepTimeModelCache.get(i);
                if (sModel.getActualValue() == value) {
                    selectedSleepIndex = i;
                    tv_sleepTime.setText(sModel.getDisplayValue());
                    break;
                }
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Binds every view used elsewhere and routes all clicks to onClick and the switch to
     * onCheckedChanged; must run before any other method touches these fields.
     */
    private void initializeSettingsActivity() {
        llRampTime = findViewById(R.id.ll_ramp_time);
        llRampStartPressure = findViewById(R.id.ll_ramp_start_pressure);
        llSleepStartTime = findViewById(R.id.ll_sleep_start_time);
        tvRampStatus = findViewById(R.id.tvRampStatus);
        ivSleepStartTime = findViewById(R.id.ivSleepStartTime);
        zAuto = findViewById(R.id.z_auto);
        ll_z_auto = findViewById(R.id.ll_z_auto);
        ivCpap = findViewById(R.id.iv_cpap);
        ivApap = findViewById(R.id.iv_apap);
        tvApapPressureRange = findViewById(R.id.tv_apap_pressure);
        tv_sleepTime = findViewById(R.id.tv_sleep_start_time);
        txtRampTime = findViewById(R.id.tv_ramp_time);
        txtRampStartPressure = findViewById(R.id.tv_ramp_start_pressure);
        tvCpapPressure = findViewById(R.id.tv_cpap_min_pressure);
        ivOperationMode = findViewById(R.id.ivOperationMode);
        ivZBreath = findViewById(R.id.iv_z_breath);
        switchAutoStartMode = findViewById(R.id.switchAutoStartMode);
        ivAuto = findViewById(R.id.ivAuto);
        ivRampTime = findViewById(R.id.ivRampTime);
        ivRampPressure = findViewById(R.id.ivRampPressure);
        llRampTime.setOnClickListener(this);
        llRampStartPressure.setOnClickListener(this);
        llSleepStartTime.setOnClickListener(this);
        ivZBreath.setOnClickListener(this);
        switchAutoStartMode.setOnCheckedChangeListener(this);
        ivAuto.setOnClickListener(this);
        ivRampPressure.setOnClickListener(this);
        ivRampTime.setOnClickListener(this);
        ivSleepStartTime.setOnClickListener(this);
        ivOperationMode.setOnClickListener(this);
    }

    /**
     * The view must be an AutoCompleteTextView for the cast to succeed; the soft keyboard is
     * hidden first so it does not cover the drop-down.
     */
    private void showDropDown(View view) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        AutoCompleteTextView tv = (AutoCompleteTextView) view;
        tv.showDropDown();
    }

    @Override
    public void onBackPressed() {
        // Closes the progress dialog before leaving and records the "active" preference value.
        if (dialog1 != null)
            dialog1.dismiss();
        file.saveData(getApplicationContext(), "active", "active");
        super.onBackPressed();
    }

    /**
     * A disconnect reported while this screen is visible sends the user to the connect screen and
     * closes this one; a connect status is ignored.
     */
    private BroadcastReceiver bleConnectDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("bleStatus")) {
                int status = intent.getIntExtra(bleStatus, bleStatusDisconnect);
                if (status == bleStatusConnect) {

                } else if (status == bleStatusDisconnect) {
                    startConnectDeviceActivity();
                    finish();
                }
            }
        }
    };

    /**
     * Values arrive already truncated to whole numbers by the caller, e.g. 12.5 becomes 12.
     */
    private void setApapPressureRange(int apapMinPressure, int apapMaxPressure) {
        tvApapPressureRange.setText(String.format(Locale.getDefault(), "", apapMinPressure, apapMaxPressure));
    }

    private void setCpapPressureValue(int cpapPressureValue) {
        tvCpapPressure.setText(String.format(Locale.getDefault(), "", cpapPressureValue));
    }

    /**
     * Layout read from each reply: byte 0 compared with ACK, byte 2 selects the branch and byte 3
     * carries the value; only acknowledged messages whose total length matches the expected 5 or 6
     * bytes are applied.
     */
    private BroadcastReceiver settingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra(settingsBroadcastIntentData)) {
                return;
            }
            Log.d("receiver", "received");

            byte[] receivedMsg = intent.getByteArrayExtra(settingsBroadcastIntentData);
            boolean isAck = receivedMsg[0] == ACK;
            byte parMessageNumber = receivedMsg[2];
            Log.d("ParMessageNum", "" + parMessageNumber);
            Log.d("", "" + isAck);

            // Get treatment mode
            if (isAck && parMessageNumber == 113 && receivedMsg.length == 6) {
                // Payload 1 selects APAP and hides the CPAP pressure and both ramp rows; any other
                // value selects CPAP and hides the APAP range.
                byte parTreatmentMode = receivedMsg[3];
                Log.d("PartreatmentMode", "" + parTreatmentMode);
                if (parTreatmentMode == 1) {
                    eTreatmentType = enumTreatmentType.eAPAP;
                    ivApap.setImageDrawable(getDrawable(R.drawable.radio_check));
                    ivCpap.setImageDrawable(getDrawable(R.drawable.radio_uncheck));
                    tvCpapPressure.setVisibility(View.INVISIBLE);
                    llRampTime.setVisibility(View.INVISIBLE);
                    llRampStartPressure.setVisibility(View.INVISIBLE);
                } else {
                    eTreatmentType = enumTreatmentType.eCPAP;
                    ivApap.setImageDrawable(getDrawable(R.drawable.radio_uncheck));
                    ivCpap.setImageDrawable(getDrawable(R.drawable.radio_check));
                    tvApapPressureRange.setVisibility(View.INVISIBLE);
                }

                treatmentModeReceived = true;
            }
            // Get minimum APAP pressure
            else if (isAck && parMessageNumber == 121 && receivedMsg.length == 6) {
                // Min and max replies each redraw the range with the other side's last known
                // value, which starts at 0.0 until its own reply arrives.
                apapMinPressure = Alerts.interpretByteAsUnsigned(receivedMsg[3]) / 10.0;
                setApapPressureRange((int) apapMinPressure, (int) apapMaxPressure);
            }
            // Get maximum APAP pressure
            else if (isAck && parMessageNumber == 119 && receivedMsg.length == 6) {
                apapMaxPressure = Alerts.interpretByteAsUnsigned(receivedMsg[3]) / 10.0;
                setApapPressureRange((int) apapMinPressure, (int) apapMaxPressure);
            }
            // Get CPAP pressure
            else if (isAck && parMessageNumber == 117 && receivedMsg.length == 6) {
                // Stored as tenths, but shown truncated to an integer, e.g. byte 125 gives 12.5
                // stored and 12 displayed.
                cpapPressure = Alerts.interpretByteAsUnsigned(receivedMsg[3]) / 10.0;
                setCpapPressureValue((int) cpapPressure);
            }
            // Get ramp time
            else if (isAck && parMessageNumber == 123 && receivedMsg.length == 5) {
                // Stored as a whole number that showCustomDialog later looks up in rampTimeList to
                // preselect a row.
                rampTime = Alerts.interpretByteAsUnsigned(receivedMsg[3]);
                txtRampTime.setText(rampTime + "");
            } else if (isAck && parMessageNumber == 115 && receivedMsg.length == 5) {
                if (isFirst) {
                    breathMode = receivedMsg[3];
                    setZBreathAdapter();
                    zAuto.setSelection(breathMode);
                    Log.d("ParonItemBreathe", "" + (breathMode + 1));
                    breathModeReceived = true;
                }

            } else if (isAck && parMessageNumber == 125 && receivedMsg.length == 5) {
                // Byte 45 gives 4.5, which plist holds at index 9; a value such as 4.3 has no
                // match in plist.
                rampStartPressure = Alerts.interpretByteAsUnsigned(receivedMsg[3]) / 10.0;
                txtRampStartPressure.setText(rampStartPressure + "");
            } else if (isAck && parMessageNumber == -52 && receivedMsg.length == 5) {
                isAutoModeOn = receivedMsg[3] == 1;
                switchAutoStartMode.setChecked(isAutoModeOn);
                Log.d("Parswitch", "" + isAutoModeOn);
                switchReceived = true;
            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Any change of the auto start switch, from the user or from setChecked in the receiver,
        // sends the new state to the device.
        if (compoundButton.getId() == R.id.switchAutoStartMode) {
            Send_MSG_SetDeviceColor(b ? (byte) 0x01 : 0x00);
        }
    }

    @Override
    public void onClick(View view) {
        // The parent class handles its own clickable views first; the cases below open pickers or
        // help pages by view id.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ll_ramp_time:
                showCustomDialog(enumDialogParameterType.eRampTime, true);
                break;
            case R.id.ll_ramp_start_pressure:
                showCustomDialog(enumDialogParameterType.eRampStartPressure, true);
                break;
            case R.id.ll_sleep_start_time:
                showCustomDialog(enumDialogParameterType.eSleepStartTime, true);
                break;
            case R.id.iv_z_breath:
                startActivity(new Intent(this, AboutUs.class).putExtra("Z-Breathe", "Z-Breathe"));
                break;
            case R.id.ivSleepStartTime:
                startActivity(new Intent(this, AboutUs.class).putExtra("SleepStartTime", "SleepStartTime"));
                break;
            case R.id.ivRampTime:
                startActivity(new Intent(this, AboutUs.class).putExtra("RampTime", "RampTime"));
                break;
            case R.id.ivRampPressure:
                startActivity(new Intent(this, AboutUs.class).putExtra("RampPressure", "RampPressure"));
                break;
            case R.id.ivAuto:
                startActivity(new Intent(this, AboutUs.class).putExtra("auto", "auto"));
                break;
            case R.id.z_auto:
                showDropDown(view);
                break;
            case R.id.ivOperationMode:
                startActivity(new Intent(this, AboutUs.class).putExtra("OperationMode", "OperationMode"));
                break;
            case R.id.ll_sleep:
                startActivity(new Intent(this, SleepTime.class));
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The inherited alertDialog is dismissed for every result, before the request code is
        // checked.
        alertDialog.dismiss();
        if (requestCode == 1) {
            if (data == null) return;
            if (data.hasExtra("rampValue")) {
                Alerts.showLog("ramp value", data.getStringExtra("rampValue"));
                sRampValue = data.getStringExtra("rampValue");
                // A value of "0" shows "0" as the ramp status; any other value clears it.
                if (!sRampValue.equalsIgnoreCase("0"))
                    tvRampStatus.setText("");
                else
                    tvRampStatus.setText("0");
            }
        }
    }

    /**
     * Each call builds a new bottom-aligned full-screen dialog with a list of one parameter's
     * choices; it is shown only when isLaunchCustom is true, otherwise the call just fills the
     * caches.
     */
    private void showCustomDialog(enumDialogParameterType dialogParameterType, boolean isLaunchCustom) {
        final Dialog customPopUp = new Dialog(context);
        customPopUp.setContentView(R.layout.custom_range_popup);
        customPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customPopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customPopUp.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        TextView tvCancel = customPopUp.findViewById(R.id.tvCancel);
        TextView tvHeading = customPopUp.findViewById(R.id.tv_heading);


        RecyclerView rvItems = customPopUp.findViewById(R.id.rvItems);
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        rvItems.setNestedScrollingEnabled(false);
        int position = 0;
        switch (dialogParameterType) {
            case eRampTime:
                tvHeading.setText(getString(R.string.ramp_time));
                // Ten choices from 0 to 45 in steps of 5; indexOf gives -1 when the stored ramp
                // time is not one of them, e.g. 7.
                if (rampTimeList.size() == 0)
                    for (int i = 0; i < 50; i = i + 5) {
                        rampTimeList.add(i);
                    }
                position = rampTimeList.indexOf(rampTime);
                final ComplianceRangeAdapter complianceRangeAdapter = new ComplianceRangeAdapter(context, rampTimeList);
                rvItems.setAdapter(complianceRangeAdapter);
                complianceRangeAdapter.setSelectedPosition(position);
                complianceRangeAdapter.setClickOnInterface(new ComplianceRangeAdapter.itemClickListener() {
                    @Override
                    public void setClickOnParticularItem(int layoutPos, View view) {
                        customPopUp.dismiss();
                        // The field, the label and the device are updated together, so the next
                        // dialog preselects the chosen row.
                        rampTime = rampTimeList.get(layoutPos);
                        txtRampTime.setText(String.valueOf(rampTimeList.get(layoutPos)));
                        Send_MSG_SetRampTime(rampTimeList.get(layoutPos));
                    }
                });
                break;
            case eRampStartPressure:
                tvHeading.setText(getString(R.string.ramp_start_time));
                // Forty-one choices from 0.0 to 20.0 in steps of 0.5; these halves are exact in
                // binary, so indexOf matches reply values such as 4.5.
                if (plist.size() == 0)
                    for (double i = 0.0; i <= 20.0; i = i + 0.5) {
                        plist.add(i);
                    }
                position = plist.indexOf(rampStartPressure);
                final DoubleRangeAdapter startPressureAdapter = new DoubleRangeAdapter(context, plist);
                rvItems.setAdapter(startPressureAdapter);
                startPressureAdapter.setSelectedPosition(position);
                startPressureAdapter.setClickOnInterface(new DoubleRangeAdapter.itemClickListener() {
                    @Override
                    public void setClickOnParticularItem(int layoutPos, View view) {
                        customPopUp.dismiss();
                        rampStartPressure = plist.get(layoutPos);
                        txtRampStartPressure.setText(String.valueOf(plist.get(layoutPos)));
                        Send_MSG_SetRampMinimumPressure(plist.get(layoutPos));
                    }
                });
                break;
            case eSleepStartTime:
                tvHeading.setText(getString(R.string.sleep_start_time));
                // Filled once; setSleepStartTime and this dialog both index into the same list.
                if (sleepTimeModelCache.size() == 0)
                    setCustomSleepSpinnerCache();
                position = selectedSleepIndex;
                final CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(context, sleepTimeModelCache);
                rvItems.setAdapter(customSpinnerAdapter);
                Alerts.showLog("Sleep settings ", "Sleep initialize UI position: " + position);
                customSpinnerAdapter.setSelectedPosition(position);
                customSpinnerAdapter.setClickOnInterface(new CustomSpinnerAdapter.itemClickListener() {
                    @Override
                    public void setClickOnParticularItem(int layoutPos, View view) {
                        // The choice is saved to preferences and App before the dialog closes, so
                        // onResume can restore it through setSleepStartTime.
                        selectedSleepIndex = layoutPos;
                        Alerts.showLog("Sleep index", "layoutPos:: " + layoutPos + "  ---------  Actual Value:: " + String.valueOf(sleepTimeModelCache.get(layoutPos).getActualValue()));
                        file.saveData(context, "custom:sleepTime", String.valueOf(sleepTimeModelCache.get(layoutPos).getActualValue()));
                        App.setSleepStartHour(sleepTimeModelCache.get(layoutPos).getActualValue());
                        tv_sleepTime.setText(sleepTimeModelCache.get(layoutPos).getDisplayValue());
                        customPopUp.dismiss();
                        //update user attribute
                        Alerts.showLog("sleep hour changed", "AppHelper.getSignUpFieldsC2O() :: " + AppHelper.getSignUpFieldsC2O() +
                                " ======== AppHelper.getSignUpFieldsC2O().get(\"Sleep Start Time\") :: " + AppHelper.getSignUpFieldsC2O().get("Sleep Start Time"));
                        // The remote attribute name is looked up under "Sleep Start Time";
                        // updateAttribute returns early if that lookup yields null or an empty
                        // name.
                        if (!App.IS_EUROPE_COUNTRY) {
                            updateAttribute(AppHelper.getSignUpFieldsC2O().get("Sleep Start Time"), String.valueOf(sleepTimeModelCache.get(layoutPos).getActualValue()));
                        }
                    }
                });
                break;
        }
        // Scrolls to three rows before the selection so it is not pinned to the top, e.g. ramp
        // time 20 is index 4 and scrolls to 1; indexes 0 to 2 are used as they are.
        if (position >= 3)
            position = position - 3;
        rvItems.getLayoutManager().scrollToPosition(position);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tvCancel) {
                    customPopUp.dismiss();
                    customPopUp.cancel();
                }
            }
        });

        // The animation style is set only on the shown path, just before show.
        if (isLaunchCustom) {
            customPopUp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            customPopUp.show();
        }
    }

    /**
     * Forty-eight entries whose actual values go from 18.0 through 23.3, wrap to 0.0 and end at
     * 17.3, in pairs ending in .0 and .3; setSleepStartTime relies on exact matches with these
     * values.
     */
    private void setCustomSleepSpinnerCache() {
        sleepTimeModelCache.add(new CustomSpinnerModel("", 18.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 18.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 19.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 19.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 20.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 20.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 21.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 21.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 22.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 22.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 23.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 23.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 0.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 0.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 1.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 1.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 2.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 2.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 3.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 3.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 4.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 4.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 5.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 5.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 6.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 6.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 7.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 7.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 8.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 8.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 9.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 9.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 10.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 10.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 11.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 11.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 12.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 12.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 13.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 13.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 14.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 14.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 15.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 15.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 16.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 16.3));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 17.0));
        sleepTimeModelCache.add(new CustomSpinnerModel("", 17.3));
    }

    /**
     * Builds a single-attribute update, shows a wait dialog, then updates the Cognito user looked
     * up by the stored email; updateHandler closes the wait dialog on both outcomes.
     */
    private void updateAttribute(String attribName, String attribValue) {
        if (attribName == null || !(attribName.length() >= 1)) {
            Log.e("Attribute", "updateAttribute:null ");
            return;
        }
        CognitoUserAttributes updatedUserAttributes = new CognitoUserAttributes();
        updatedUserAttributes.addAttribute(attribName, attribValue);

        Toast.makeText(this.getApplicationContext(), attribName + ": " + attribValue, Toast.LENGTH_LONG).show();
        showWaitDialog(getString(R.string.updating_sleep_time));
        if (!App.IS_EUROPE_COUNTRY) {
            AppHelper.getPool().getUser(
                    file.getPreferenceData(context, SharedPreferenceKey.EMAIL))
                    .updateAttributesInBackground(updatedUserAttributes, updateHandler);
        }
    }

    /**
     * Success only closes the wait dialog; failure also shows an alert with the formatted
     * exception, with exit false so the screen stays open.
     */
    UpdateAttributesHandler updateHandler = new UpdateAttributesHandler() {
        @Override
        public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
            closeWaitDialog();
        }

        @Override
        public void onFailure(Exception exception) {
            closeWaitDialog();
            showDialogMessage(getString(R.string.update_sleep_time_failed), AppHelper.formatException(exception), false);
        }
    };

    /**
     * The first call from showWaitDialog finds waitDialog null; the resulting exception is caught
     * and ignored, as is any other dismiss failure.
     */
    private void closeWaitDialog() {
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Any previous wait dialog is closed before a new one replaces the field.
     */
    private void showWaitDialog(String message) {
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    /**
     * The OK button closes the dialog and, when exit is true, leaves the screen; if dismissing
     * throws, it leaves the screen either way.
     */
    private void showDialogMessage(String title, String body, final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setNeutralButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                try {
                    userDialog.dismiss();
                    if (exit) {
                        Settings.this.onBackPressed();
                    }
                } catch (Exception e) {
                    Settings.this.onBackPressed();
                }
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }

    /**
     * Declaration order matches zBreathList, so ordinal equals the spinner position sent to the
     * device.
     */
    public enum   enumBreathType {
        eZBreath1(R.string.z_breathe_1),
        eZBreath2(R.string.z_breathe_2),
        eZBreath3(R.string.z_breathe_3);

        private int value;

        public String getValue(Context cxt) {
            return cxt.getResources().getString(value);
        }

        enumBreathType(int value) {
            this.value = value;
        }
    }

    /**
     * Holds a string resource id resolved through the given Context; the receiver picks eAPAP only
     * for payload 1.
     */
    public enum enumTreatmentType {
        eCPAP(R.string.cpap),
        eAPAP(R.string.apap);

        private int value;

        public String getValue(Context cxt) {
            return cxt.getResources().getString(value);
        }

        enumTreatmentType(int value) {
            this.value = value;
        }
    }

    /**
     * Selects which list, adapter and send method showCustomDialog uses; the string value is a
     * fixed label, while the dialog heading comes from string resources.
     */
    public enum enumDialogParameterType {
        eRampTime("Ramp Time"),
        eRampStartPressure("Ramp Start Pressure"),
        eSleepStartTime("Sleep Start Time");
        private String value;

        public String getValue() {
            return value;
        }

        enumDialogParameterType(String value) {
            this.value = value;
        }
    }

    /**
     * Wraps a byte message; the constructor keeps the passed array reference and getMessage
     * returns that same array.
     */
    public static class MessageEvent {
        public byte[] mMessage;

        public MessageEvent(byte[] message) {
            mMessage = message;
        }

        public byte[] getMessage() {
            return mMessage;
        }
    }


}
