/*
 * Unlocks a connected Bluetooth device with a passcode, and can also set a new passcode on the
 * device. On resume it looks up the passcode stored for the device's MAC address and sends it
 * automatically, retrying once and backing out if the device stays silent. Otherwise the user
 * types a passcode, or switches to a form to choose a new one. Every reply arrives through a local
 * broadcast receiver, registered in onStart and unregistered in onStop. The receiver decodes the
 * reply bytes and then opens the dashboard, shows an error or drives a reset countdown. The flags
 * hasDeviceResponded, hasDoneTryingPassword and mIsRunning tie the timed retries to those replies.
 */
package com.soldazo.nitelog;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.model.PairedDevicesModel;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.MessageReturnCodes;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds on CommonBluetooth, which supplies the shared toolbar and drawer views, the Bluetooth
 * helper, SendMessage and the ACK/NAK codes used below.
 */
public class DevicePasscode extends CommonBluetooth implements View.OnClickListener {

    EditText editTextPassword;
    EditText editTextConfirmPassword;
    LocalHelper localHelper;
    PreferenceFile preferenceFile;
    static String TAG = "CommonBluetooth.Password";
    TextView tvForgot, txtResetCounter, tvDesc;
    ProgressDialog dialog;
    private LinearLayout layoutCounter;
    Button buttonSavePassword, buttonTryPassword;
    LinearLayout llMain;
    /**
     * Taken during construction, so it is the activity itself, used as the alert context.
     */
    Context context = DevicePasscode.this;
    ArrayList<PairedDevicesModel> pairedDevicesModels = new ArrayList<>();
    /**
     * Passcode found in the local database for this device, sent by the automatic try and passed
     * to the dashboard when the text field is empty.
     */
    String sPasswordOfDevice = "";
    String password = "";
    private SQLiteDatabase database;
    /**
     * Seconds left in a passcode reset, as last reported by the device, shown zero-padded in
     * txtResetCounter.
     */
    private int waitSec = 0;
    /**
     * Set only by the receiver on a matching reply, so the delayed retry and the timeout in
     * onResume know to stand down.
     */
    boolean hasDeviceResponded = false;
    /**
     * Makes the automatic passcode try run once per activity instance, even though onResume runs
     * again after every pause.
     */
    boolean hasDoneTryingPassword = false;
    /**
     * True between onResume and onPause (cleared early by onBackPressed), so delayed work and the
     * progress dialog do nothing while in the background.
     */
    boolean mIsRunning = false;
    Handler useHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_device_passcode);
        TextView text = findViewById(R.id.tvDesc);
        text.setText(getString(R.string.enter_passcode_note));

        Log.d(TAG, "onCreate");
        preferenceFile = PreferenceFile.getInstance();
        localHelper = new LocalHelper(DevicePasscode.this, database);
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.GONE);
        ivMenuStart.setVisibility(View.GONE);
        initialize();
        toolText.setText(getString(R.string.access_device));
        testDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        if (mBluetoothHelper.isConnected()) {
            mBluetoothHelper.turnOnNotification();
        }

        // The device name and MAC come from the launching intent; a missing extra gives null here
        // and in the records stored below.
        preferenceFile.saveData(DevicePasscode.this, SharedPreferenceKey.DEVICE_NAME, getIntent().getStringExtra("device_name"));

        pairedDevicesModels.add(new PairedDevicesModel(getIntent().getStringExtra("device_mac"), getIntent().getStringExtra("device_name")));
        // The device is stored first, then the list is reloaded by MAC so it holds the database
        // record, including any saved passcode that onResume searches for.
        localHelper.storePairedDevicesList(pairedDevicesModels);
        pairedDevicesModels.clear();
        pairedDevicesModels = localHelper.getPairedDeviceInfo(getIntent().getStringExtra("device_mac"));
        Log.d(TAG, "device name = " + getIntent().getStringExtra("device_name"));
        Log.d(TAG, "device mac = " + getIntent().getStringExtra("device_mac"));

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Must be registered before any reply can arrive; onStop removes it, so replies sent while
        // stopped are lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordMessageBroadcastReceiver, new IntentFilter("password"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;

        Log.d(TAG, "onResume");


        // Other device services are stopped so their traffic does not run alongside the passcode
        // exchange.
        stopLoginService();
        stopLCDService();
        stopSettingsService();

        // Returning after an automatic try that got no reply means the device never answered, so
        // the screen backs out and disconnects.
        if (hasDoneTryingPassword && !hasDeviceResponded) {
            Log.d(TAG, "onResume, hasDoneTryingPassword = " + hasDoneTryingPassword);
            Log.d(TAG, "onResume, hasDeviceResponded = " + hasDeviceResponded);
            onBackPressed();
        }

        if (!hasDoneTryingPassword) {

            Log.d(TAG, "onResume Trying password entry");

            // Only the first record whose MAC matches, ignoring case, and whose passcode is
            // non-empty is tried; with no such record, the manual form stays visible.
            for (int i = 0; i < pairedDevicesModels.size(); i++) {
                if (pairedDevicesModels.get(i).getDeviceMacAddress().equalsIgnoreCase(getIntent().getStringExtra("device_mac"))) {

                    if (!pairedDevicesModels.get(i).getPassword().isEmpty()) {
                        password = pairedDevicesModels.get(i).getPassword();

                        final int finalI = i;
                        useHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "onResume Trying password-1");
                                setTryPassword(pairedDevicesModels.get(finalI).getPassword());
                            }
                        });

                        hasDeviceResponded = false;
                        // Second attempt after 1000 ms, skipped if a reply already came or the
                        // activity is paused.
                        useHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!hasDeviceResponded && mIsRunning) {
                                    Log.d(TAG, "onResume Trying password-2");
                                    setTryPassword(pairedDevicesModels.get(finalI).getPassword());
                                }
                            }
                        }, 1000);

                        // At 1500 ms with still no reply the connection is dropped; onPause
                        // removes both delayed tasks, so a pause before then cancels this timeout.
                        useHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!hasDeviceResponded && !isFinishing()) {
                                    Log.d(TAG, "onResume Trying password-Timeout");
                                    onBackPressed();
                                }
                            }
                        }, 1500);

                        // The form stays hidden during the automatic try; a wrong-passcode reply
                        // makes it visible again.
                        llMain.setVisibility(View.GONE);

                        hasDoneTryingPassword = true;
                        break;
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;
        // Passing null removes every pending runnable on this handler, which covers the retry, the
        // timeout and the reset-status poll.
        useHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        if (passwordMessageBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordMessageBroadcastReceiver);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        mIsRunning = false;
        // Used both for the user pressing back and for the automatic timeouts, so every exit this
        // way ends the Bluetooth link and shows a toast.
        disconnectBluetooth();
        Toast.makeText(getApplicationContext(), R.string.device_disconnected, Toast.LENGTH_SHORT).show();
        super.onBackPressed();
    }

    private void initialize() {
        editTextPassword = findViewById(R.id.et);
        buttonTryPassword = findViewById(R.id.try_password);
        editTextConfirmPassword = findViewById(R.id.et_confirm);
        tvForgot = findViewById(R.id.tvForgot);
        llMain = findViewById(R.id.llMain);
        tvDesc = findViewById(R.id.tvDesc);
        buttonSavePassword = findViewById(R.id.btn_save_password);
        layoutCounter = findViewById(R.id.layout_counter);
        txtResetCounter = findViewById(R.id.txt_reset_counter);
        dialog = new ProgressDialog(this);

        tvForgot.setOnClickListener(this);
        buttonSavePassword.setOnClickListener(this);
        buttonTryPassword.setOnClickListener(this);
        // ivCrossPassword comes from the parent layout and closes the new-passcode form.
        ivCrossPassword.setOnClickListener(this);
        headerText.setText(getString(R.string.set_passcode));
        dialog.setCanceledOnTouchOutside(false);
    }

    private void startCurrentDeviceActivity() {

        // hasCurrentDeviceActivityStartedAndPasswordGood is checked and set here so the dashboard
        // opens once, even if several success replies arrive.
        if (!hasCurrentDeviceActivityStartedAndPasswordGood) {
            Toast.makeText(getApplicationContext(), getString(R.string.connected_successfully), Toast.LENGTH_SHORT).show();
            preferenceFile.saveData(getApplicationContext(), "active", "active");
            // An empty field means the unlock came from the automatic try, so the stored passcode
            // is handed on; otherwise the typed one, trimmed, is used.
            if (editTextPassword.getText().toString().trim().isEmpty()) {
                startActivity(new Intent(DevicePasscode.this, com.soldazo.nitelog.dashboard.CurrentDevice.class).putExtra("password", password));
                editTextPassword.setText("");
            } else {
                startActivity(new Intent(DevicePasscode.this, com.soldazo.nitelog.dashboard.CurrentDevice.class).putExtra("password", editTextPassword.getText().toString().trim()));
            }
            hasCurrentDeviceActivityStartedAndPasswordGood = true;
            finish();
        }
    }

    /**
     * The parameter shadows the password field; callers pass either the stored passcode or the
     * untrimmed text of the field.
     */
    private void setTryPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_empty_passcode));
            return;
        }
        if ((password.length() < 3)) {
            Toast.makeText(DevicePasscode.this, R.string.error_min_password_limit_3, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown only in the foreground; any exception from showing it is printed and
        // the message is still sent.
        if (mIsRunning) {
            try {
                dialog.setMessage(getString(R.string.loader_please_wait));
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Frame of 11 bytes: type 0x6C (108, the id the receiver checks for replies), length 11,
        // the 8 passcode bytes in indexes 2 to 9, and index 10 left as zero.
        byte[] messageOut = new byte[11];
        messageOut[0] = 0x6C;    // Message type
        messageOut[1] = 0x0B;    // Message length

        // Padding to 8 characters makes at least 8 bytes, and only the first 8 are copied, so
        // longer passcodes are cut. For example, "abc" is sent as "abc" followed by five spaces.
        byte[] tStrToByte = StringUtils.rightPad(password, 8, " ").getBytes(StandardCharsets.UTF_8);
        for (int tIdx = 0; tIdx < 8; tIdx++) {
            messageOut[tIdx + 2] = tStrToByte[tIdx];
        }
        SendMessage(messageOut);

    }

    @Override
    public void onClick(View v) {
        // The parent handles its own views first; ids not listed below fall through with no effect
        // here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_save_password:
                if (checkValidations()) {
                    // Any count left from an earlier reset is cleared before a new one begins.
                    waitSec = 0;
                    setPassword();
                }
                break;
            case R.id.iv_cross_password:
                // Leaves the new-passcode form and restores the unlock form, undoing what the
                // tvForgot case sets up.
                editTextConfirmPassword.setVisibility(View.GONE);
                ivCrossPassword.setVisibility(View.GONE);
                tvForgot.setVisibility(View.VISIBLE);
                buttonTryPassword.setVisibility(View.VISIBLE);
                tvDesc.setVisibility(View.VISIBLE);
                editTextPassword.setText("");
                editTextPassword.setHint(getString(R.string.password));
                buttonSavePassword.setVisibility(View.GONE);
                break;
            case R.id.try_password:
                Alerts.hideKeyboard(DevicePasscode.this, v);
                setTryPassword(editTextPassword.getText().toString());
                break;
            case R.id.tvForgot:
                // Switches to the new-passcode form: the confirmation field and the close icon
                // appear, and the try button and note are hidden.
                editTextPassword.setText("");
                toolText.setText(getString(R.string.set_passcode));
                editTextPassword.setHint(getString(R.string.new_password_max_limit));
                editTextConfirmPassword.setHint(getString(R.string.verify_passcode));
                editTextConfirmPassword.setVisibility(View.VISIBLE);
                ivCrossPassword.setVisibility(View.VISIBLE);
                tvForgot.setVisibility(View.GONE);
                buttonTryPassword.setVisibility(View.GONE);
                tvDesc.setVisibility(View.GONE);
                buttonSavePassword.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty passcode, fewer than
     * 3 characters, empty confirmation, mismatch. Both fields are trimmed and compared with their
     * case.
     */
    private boolean checkValidations() {

        if (editTextPassword.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_msg_empty_passcode));
            return false;
        } else if (editTextPassword.getText().toString().trim().length() < 3) {
            UtilityClass.showAlert(context, getString(R.string.error_min_password_limit_3));
            return false;
        } else if (editTextConfirmPassword.getText().toString().trim().isEmpty()) {
            UtilityClass.showAlert(context, getString(R.string.error_confirm_password));
            return false;
        } else if (!editTextPassword.getText().toString().trim().equals(editTextConfirmPassword.getText().toString().trim())) {
            UtilityClass.showAlert(context, getString(R.string.error_password_not_match));
            return false;
        }
        return true;
    }

    private void setPassword() {
        // Same 11-byte layout as the try frame, but with type 0x69; the passcode is padded and cut
        // to 8 bytes from the untrimmed text.
        byte[] messageOut = new byte[11];
        messageOut[0] = 0x69;
        messageOut[1] = 0x0b;
        byte[] tStrToByte = StringUtils.rightPad(editTextPassword.getText().toString(), 8, " ").getBytes(StandardCharsets.UTF_8);
        for (byte passwordByte : tStrToByte) {
            Alerts.showLog("tStrToByte", String.valueOf(passwordByte));
        }
        for (int tIdx = 0; tIdx < 8; tIdx++) {
            messageOut[tIdx + 2] = tStrToByte[tIdx];
        }
        // This second check ignores case, while checkValidations has already required the two
        // trimmed fields to match exactly.
        if (editTextPassword.getText().toString().trim().equalsIgnoreCase(editTextConfirmPassword.getText().toString().trim())) {

            SendMessage(messageOut);
            // The status request is sent right after the new passcode, so the device reports reset
            // progress to the receiver.
            listenToPasswordResetStatus();
            // The countdown shows "20" at once; the device's status replies then replace it with
            // its own count.
            waitSec = 20;
            layoutCounter.setVisibility(View.VISIBLE);
            txtResetCounter.setText(String.format("%02d", waitSec));
        }
    }

    private void listenToPasswordResetStatus() {

        // Three-byte frame: type 0x6A, length 3, and index 2 left as zero.
        byte[] messageOut = new byte[3];
        messageOut[0] = 0x6A;
        messageOut[1] = 0x03;

        SendMessage(messageOut);
    }

    // ************************************************************************
// INCOMING PASSWORD MESSAGES - LOCAL BROADCASTER
// ************************************************************************

    private BroadcastReceiver passwordMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("passwordMsgBytes")) {
                byte[] dataArray = intent.getByteArrayExtra("passwordMsgBytes");
                // Too short for a type, length and message id, so it is ignored and the progress
                // dialog stays up.
                if (dataArray == null || dataArray.length < 3) {
                    return;
                }
                // The bytes are signed, so a type above 0x7F becomes negative when widened; 108
                // and 0x6A both fit in a byte, so the checks below compare as expected.
                int messageType = dataArray[0];
                byte messageLength = dataArray[1];
                int messageFault = 0;
                int sentMessageId;

                // A NAK carries the fault code at index 2 and the id of the rejected message at
                // index 3; other replies carry the id at index 2.
                if (messageType == NAK) {
                    if (dataArray.length < 4) {
                        return;
                    }
                    messageFault = dataArray[2];
                    sentMessageId = dataArray[3];
                } else {
                    sentMessageId = dataArray[2];
                }

                // Any reply that gets past the length checks ends the wait, whatever it turns out
                // to be.
                dialog.cancel();
                dialog.dismiss();

                // Id 108 is the 0x6C try-passcode frame. A rejection stops the timeout from
                // backing out, warns the user if the window is still alive, and shows the form for
                // a manual entry.
                if (messageType == NAK && sentMessageId == 108 && messageFault == MessageReturnCodes.MSG_PasswordDoesNotMatch) {
                    hasDeviceResponded = true;
                    Alerts.showLog("passwordMessageBroadcastReceiver", getString(R.string.invalid_passcode));
                    if (!isDestroyed() && !isFinishing()) {
                        UtilityClass.showAlert(DevicePasscode.this, getString(R.string.alert_title_device_connection), getString(R.string.invalid_passcode));
                    }
                    try {
                        llMain.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                } else if (messageType == ACK && sentMessageId == 108) {
                    hasDeviceResponded = true;

                    // An empty field again marks the automatic try, so only the stored passcode
                    // goes to preferences; a typed one is also written to the database for this
                    // MAC.
                    if (editTextPassword.getText().toString().trim().isEmpty()) {
                        preferenceFile.saveData(DevicePasscode.this, SharedPreferenceKey.PASSWORD_KEY, password);
                        startCurrentDeviceActivity();

                    } else {
                        preferenceFile.saveData(DevicePasscode.this, SharedPreferenceKey.PASSWORD_KEY, editTextPassword.getText().toString());
                        localHelper.updateDevicePassword(getIntent().getStringExtra("device_mac"), editTextPassword.getText().toString().trim());
                        startCurrentDeviceActivity();
                    }
                } else if (sentMessageId == 0x6A && dataArray.length > 3) {
                    int devicePasswordStatus = dataArray[3];
                    Alerts.showLog("TRY_RESET_PASSWORD_STATUS", "" + Arrays.toString(dataArray));
                    switch (devicePasswordStatus) {
                        case 0x01:
                            if (dataArray.length < 5) {
                                break;
                            }

                            waitSec = dataArray[4];
                            txtResetCounter.setText(String.format("%02d", waitSec));
                            // The count turns red from 10 seconds down. For example, a reply with
                            // 9 at index 4 shows "09" in red, and 15 shows "15" in black.
                            if (waitSec < 11) {
                                txtResetCounter.setTextColor(getResources().getColor(R.color.red));
                            } else {
                                txtResetCounter.setTextColor(getResources().getColor(R.color.black));
                            }
                            // Polls again every 250 ms while the device reports status 1; the
                            // counter is hidden once the reported seconds reach zero or below.
                            // onPause stops the polling.
                            useHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listenToPasswordResetStatus();
                                    if (waitSec <= 0) {
                                        layoutCounter.setVisibility(View.GONE);
                                    }
                                }
                            }, 250);
                            break;

                        case 0x02:
                            // Statuses 2, 3 and 4 each end the reset with an alert naming the
                            // cause and hide the counter; other status values are ignored.
                            UtilityClass.showAlert(DevicePasscode.this, getString(R.string.password_change_failed), getString(R.string.z1_timeout));
                            layoutCounter.setVisibility(View.GONE);
                            break;

                        case 0x03:
                            UtilityClass.showAlert(DevicePasscode.this, getString(R.string.password_change_failed), getString(R.string.cancelled_by_user));
                            layoutCounter.setVisibility(View.GONE);
                            break;

                        case 0x04:
                            UtilityClass.showAlert(DevicePasscode.this, getString(R.string.password_change_failed), getString(R.string.z1_not_in_standby));
                            layoutCounter.setVisibility(View.GONE);
                            break;

                        case 0x05:
                            // Status 5 ends the reset with success. The new passcode is saved
                            // trimmed, for the device too, and the dashboard opens.
                            preferenceFile.saveData(DevicePasscode.this, SharedPreferenceKey.PASSWORD_KEY, editTextPassword.getText().toString().trim());
                            localHelper.updateDevicePassword(getIntent().getStringExtra("device_mac"), editTextPassword.getText().toString().trim());
                            layoutCounter.setVisibility(View.GONE);
                            startCurrentDeviceActivity();
                            break;
                    }
                }
            }
        }
    };
}
