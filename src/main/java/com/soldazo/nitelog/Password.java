/*
 * Runs the screen that unlocks a Bluetooth device with a password, or sets a new password on it.
 * On resume it sends the password stored for this device's MAC, retries once, and backs out if the
 * device has not replied within 1.5 seconds; otherwise the user types one in. Outgoing messages go
 * through CommonBluetooth.sendMessage, and replies come back as local "password" broadcasts that
 * passwordReceiver parses while the activity is started. A success reply stores the password in
 * settings and the device store and opens CurrentDevice once. The change flow polls the device
 * every 250 ms and shows a countdown until a final status arrives.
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

import com.soldazo.nitelog.dashboard.CurrentDevice;
import com.soldazo.nitelog.database.DeviceStore;
import com.soldazo.nitelog.model.SavedDevice;
import com.soldazo.nitelog.utils.AppHelper;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PrefKeys;
import com.soldazo.nitelog.utils.SettingsStore;
import com.soldazo.nitelog.utils.sweetAlert.AlertHelper;
import org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Header and drawer views, titleText, hasNavigated, connectionManager and the static sendMessage
 * are inherited from CommonBluetooth; as the click listener, this class passes each click to
 * super.onClick before its own handling.
 */
public class Password extends CommonBluetooth implements View.OnClickListener {

    static String TAG = "CommonBluetooth.Password";

    Button savePasswordButton, tryPasswordButton;

    EditText passwordInput, confirmPasswordInput;


    SettingsStore settings;
    /**
     * Field initializer that takes the activity itself, so alerts and settings writes can use it
     * without repeating Password.this.
     */
    Context activityContext = Password.this;
    DeviceStore deviceStore;
    ArrayList<SavedDevice> savedDevices = new ArrayList<>();

    TextView forgotText, descriptionText, counterText;

    /**
     * savedPassword holds the stored password that onResume auto-sends; the success branch and
     * navigateToDevice fall back to it when the input field is empty.
     */
    String blankPassword = "", savedPassword = "";
    LinearLayout mainLayout;
    private LinearLayout counterLayout;
    /**
     * Countdown shown during a password change: set to 20 locally when the change is sent, then
     * overwritten by the device's byte msg[4] in each status reply.
     */
    private int resetCounter = 0;
    private SQLiteDatabase database;
    ProgressDialog progressDialog;
    /**
     * Set true by any decisive login reply; the 1000 ms retry and the 1500 ms timeout check it to
     * decide whether to act.
     */
    boolean deviceResponded = false;
    /**
     * Makes the auto-unlock attempt happen at most once per activity instance; if it is true on a
     * later resume and the device never replied, onResume backs out.
     */
    boolean hasDoneTryingPassword = false;
    /**
     * True between onResume and onPause or back; it controls whether the progress dialog is shown
     * and whether the 1000 ms retry sends.
     */
    boolean isForeground = false;
    /**
     * Posted runnables run on the thread that created this Handler, the UI thread here; onPause
     * removes every pending callback at once.
     */
    Handler handler = new Handler();
    /**
     * Replies are byte arrays: byte 0 is the message type, byte 1 a subtype, then payload; for
     * example [21, x, -4, 108] is read as errorCode -4 and value 108, the invalid-password case.
     */
    private BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("passwordMsgBytes")) {
                byte[] msg = intent.getByteArrayExtra("passwordMsgBytes");

                byte msgType = msg[0];
                byte subType = msg[1];

                byte errorCode = 0;
                byte value = 0;

                // Failure replies carry an error code before the action byte
                if (msgType == 21) {
                    errorCode = msg[2];
                    value = msg[3];
                } else {
                    value = msg[2];
                }

                // Every reply, status polls included, closes the progress dialog that sendPassword
                // may have opened.
                progressDialog.cancel();
                progressDialog.dismiss();


                // 108 is the type byte that sendPassword sends, so this is a failed login with
                // error -4; the main layout is shown again because onResume hides it during the
                // auto attempt.
                if (msgType == 21 && value == 108 && errorCode == -4) {
                    deviceResponded = true;
                    AppHelper.log("passwordMessageBroadcastReceiver", getString(R.string.invalid_password));
                    // Showing a dialog on an activity that is finishing or destroyed would fail,
                    // so the alert is skipped then.
                    if (!isDestroyed() && !isFinishing()) {
                        AlertHelper.showAlert(Password.this, getString(R.string.alert_title_device_connection), getString(R.string.invalid_password));
                    }
                    try {
                        mainLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                } else if (msgType == 6 && value == 108) {
                    deviceResponded = true;
                    //We are here so navigate to current device activity
                    if (!passwordInput.getText().toString().trim().isEmpty()) {
                        settings.save(Password.this, PrefKeys.PASSWORD, passwordInput.getText().toString());
                        deviceStore.savePassword(getIntent().getStringExtra("device_mac"), passwordInput.getText().toString().trim());
                    } else {
                        settings.save(Password.this, PrefKeys.PASSWORD, savedPassword);
                    }
                    navigateToDevice();

                } else if (value == 106) {
                    byte statusCode = msg[3];
                    AppHelper.log("TRY_RESET_PASSWORD_STATUS", "" + Arrays.toString(msg));
                    switch (statusCode) {
                        // Still in progress: the count is shown as two digits and turns red below
                        // 11 (7 shows "07" in red), and another poll follows 250 ms later, so
                        // polling lasts as long as status 1 keeps arriving.
                        case 1:
                            resetCounter = msg[4];
                            counterText.setText(String.format("%02d", resetCounter));
                            if (resetCounter < 11) {
                                counterText.setTextColor(getResources().getColor(R.color.red));
                            } else {
                                counterText.setTextColor(getResources().getColor(R.color.black));
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendStatusRequest();

                                    if (resetCounter <= 0) {
                                        counterLayout.setVisibility(View.GONE);
                                    }
                                }
                            }, 250);
                            break;
                        // Status codes 2 to 4 end the change with the matching alert; no further
                        // poll is scheduled, so the countdown stops.
                        case 2:
                            AlertHelper.showAlert(Password.this, getString(R.string.password_change_failed), getString(R.string.z1_timeout));
                            counterLayout.setVisibility(View.GONE);

                            break;
                        case 3:
                            AlertHelper.showAlert(Password.this, getString(R.string.password_change_failed), getString(R.string.cancelled_by_user));
                            counterLayout.setVisibility(View.GONE);

                            break;
                        case 4:
                            AlertHelper.showAlert(Password.this, getString(R.string.password_change_failed), getString(R.string.z1_not_in_standby));
                            counterLayout.setVisibility(View.GONE);

                            break;
                        // Change accepted: the new trimmed password is stored in settings and
                        // under this MAC, then the device screen opens.
                        case 5:
                            settings.save(Password.this, PrefKeys.PASSWORD, passwordInput.getText().toString().trim());
                            deviceStore.savePassword(getIntent().getStringExtra("device_mac"), passwordInput.getText().toString().trim());
                            counterLayout.setVisibility(View.GONE);
                            navigateToDevice();

                            break;
                    }
                }

            }
        }
    };


    /**
     * The first failing check decides the message shown. All checks use trimmed text, and the
     * match check keeps case.
     */
    private boolean validateInputs() {
        int error;
        if (passwordInput.getText().toString().trim().isEmpty()) {
            error = R.string.error_msg_empty_password;
        } else if (passwordInput.getText().toString().trim().length() < 3) {
            error = R.string.error_min_password_limit_3;
        } else if (confirmPasswordInput.getText().toString().trim().isEmpty()) {
            error = R.string.error_confirm_password;
        } else if (!passwordInput.getText().toString().trim().equals(confirmPasswordInput.getText().toString().trim())) {
            error = R.string.error_password_not_match;
        } else {
            return true;
        }
        AlertHelper.showAlert(activityContext, getString(error));
        return false;
    }

    /**
     * Must run after setContentView; it registers this activity as listener for the forgot, save,
     * try and inherited cross views, and the dialog cannot be dismissed by a touch outside it.
     */
    private void bindViews() {
        passwordInput = (EditText) findViewById(R.id.et); //Enter password
        tryPasswordButton = (Button) findViewById(R.id.try_password);
        confirmPasswordInput = (EditText) findViewById(R.id.et_confirm); // Re-enter password
        forgotText = (TextView) findViewById(R.id.tvForgot);
        mainLayout = (LinearLayout) findViewById(R.id.llMain);
        descriptionText = (TextView) findViewById(R.id.tvDesc);
        savePasswordButton = (Button) findViewById(R.id.btn_save_password);
        counterLayout = (LinearLayout) findViewById(R.id.layout_counter);
        counterText = (TextView) findViewById(R.id.txt_reset_counter);

        progressDialog = new ProgressDialog(this);
        forgotText.setOnClickListener(this);
        savePasswordButton.setOnClickListener(this);
        tryPasswordButton.setOnClickListener(this);
        this.crossPasswordIcon.setOnClickListener(this);
        this.headerTitle.setText(getString(R.string.set_password));
        this.progressDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Three-byte query of type 106 with length 3; the third byte stays 0, and the reply is handled
     * in the receiver's 106 branch.
     */
    private void sendStatusRequest() {
        byte[] statusMsg = new byte[3];
        statusMsg[0] = 106;
        statusMsg[1] = 3;
        CommonBluetooth.sendMessage(statusMsg);
    }

    private void sendPasswordChange() {
        // Layout: type 105, length 11, the first 8 bytes of the UTF-8 text, then a trailing 0. The
        // string from StringUtils.rightPad must encode to at least 8 bytes or the copy throws. A multi-byte
        // character can be cut at byte 8.
        byte[] msg = new byte[11];
        msg[0] = 105;
        msg[1] = 11;
        String padded = StringUtils.rightPad(passwordInput.getText().toString(), 8, " ");
        byte[] newPasswordBytes = padded.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 8; i++) {
            msg[i + 2] = newPasswordBytes[i];
        }
        // Sends only when the two entries match ignoring case, then starts the first status poll
        // and shows the counter at 20 until the device reports its own count.
        if (passwordInput.getText().toString().trim().equalsIgnoreCase(confirmPasswordInput.getText().toString().trim())) {
            CommonBluetooth.sendMessage(msg);
            sendStatusRequest();
            resetCounter = 20;
            counterLayout.setVisibility(View.VISIBLE);
            counterText.setText(String.format("%02d", resetCounter));
        }
    }

    /**
     * The inherited hasNavigated flag makes sure CurrentDevice starts only once, even if both auto
     * attempts get a success reply; finish removes this screen from the back stack.
     */
    private void navigateToDevice() {
        if (!hasNavigated) {
            Toast.makeText(getApplicationContext(), getString(R.string.connected_successfully), Toast.LENGTH_SHORT).show();
            // Marks in settings that a device is active.
            settings.save(getApplicationContext(), "active", "active");//Saving device is active
            if (passwordInput.getText().toString().trim().isEmpty()) {
                // With an empty field the auto-sent stored password is passed on, and the field is
                // cleared.
                Intent intent = new Intent(this, CurrentDevice.class).putExtra("password", savedPassword);
                startActivity(intent);
                passwordInput.setText("");
            } else {
                Intent intent = new Intent(this, CurrentDevice.class).putExtra("password", passwordInput.getText().toString().trim());
                startActivity(intent);
            }
            hasNavigated = true;
            finish();
        }
    }

    /**
     * Rejects an empty or shorter-than-3 password (counted untrimmed here), then builds a type 108
     * message with the same layout as sendPasswordChange; "abc" becomes "abc" plus five spaces,
     * with a final 0 byte.
     */
    private void sendPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            AlertHelper.showAlert(activityContext, getString(R.string.error_msg_empty_password));
        } else if (password.length() < 3) {
            Toast.makeText(Password.this, R.string.error_min_password_limit_3, Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is shown only in the foreground; showing it for a retry that fires after
            // pause would target a hidden window.
            if (isForeground) {
                progressDialog.setMessage(getString(R.string.loader_please_wait));
                progressDialog.show();
            }

            byte[] msg = new byte[11];
            msg[0] = 108;
            msg[1] = 11;
            String padded = StringUtils.rightPad(password, 8, " ");
            byte[] newPasswordBytes = padded.getBytes(StandardCharsets.UTF_8);

            for (int i = 0; i < 8; i++) {
                msg[i + 2] = newPasswordBytes[i];
            }
            CommonBluetooth.sendMessage(msg);
        }
    }

    /**
     * Clears isForeground first so a pending retry does not send, then disconnects; the timeout
     * and onResume also call this to leave the screen.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        isForeground = false;
        disconnectDevice();
        Toast.makeText(getApplicationContext(), R.string.device_disconnected, Toast.LENGTH_SHORT).show();
        super.onBackPressed();
    }

    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_save_password:
                if (validateInputs()) {
                    // Change password
                    resetCounter = 0;
                    sendPasswordChange();
                }
                return;
            // Cross icon returns from change mode to login mode: the confirm field and save button
            // are hidden and try, forgot and the note come back.
            case R.id.iv_cross_password:
                confirmPasswordInput.setVisibility(View.GONE);
                crossPasswordIcon.setVisibility(View.GONE);
                forgotText.setVisibility(View.VISIBLE);
                tryPasswordButton.setVisibility(View.VISIBLE);
                this.descriptionText.setVisibility(View.VISIBLE);
                passwordInput.setText("");
                passwordInput.setHint(getString(R.string.password));
                savePasswordButton.setVisibility(View.GONE);
                return;
            case R.id.try_password:
                AppHelper.hideKeyboard(this, v);
                // The raw, untrimmed text is sent; sendPassword applies its own checks.
                sendPassword(passwordInput.getText().toString());

                return;
            // Forgot switches to change mode, the reverse of the cross icon, showing the confirm
            // field and save button.
            case R.id.tvForgot:
                passwordInput.setText("");
                titleText.setText(getString(R.string.set_password));
                passwordInput.setHint(getString(R.string.new_password_max_limit));
                confirmPasswordInput.setHint(getString(R.string.verify_password));
                confirmPasswordInput.setVisibility(View.VISIBLE);
                crossPasswordIcon.setVisibility(View.VISIBLE);
                forgotText.setVisibility(View.GONE);
                tryPasswordButton.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                savePasswordButton.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Sets up the screen, stops a running connectionManager, records the device name, and makes
     * sure the device from the intent extras is in the store before onResume reads its password.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_password);

        ((TextView) findViewById(R.id.tvDesc)).setText(this.getString(R.string.enter_password_note));

        Log.d(TAG, "onCreate");

        this.settings = SettingsStore.getInstance();
        deviceStore = new DeviceStore(this, database);

        this.headerLogo.setVisibility(View.GONE);
        this.changePasswordIcon.setVisibility(View.GONE);
        this.headerTitle.setVisibility(View.GONE);
        this.headerMenu.setVisibility(View.GONE);

        this.helpIcon.setVisibility(View.GONE);

        bindViews();
        titleText.setText(getString(R.string.access_device));
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (CommonBluetooth.connectionManager.isRunning()) {
            CommonBluetooth.connectionManager.stop();
        }

        settings.save(activityContext, PrefKeys.DEVICE_NAME, getIntent().getStringExtra("device_name"));
        savedDevices.add(new SavedDevice(getIntent().getStringExtra("device_mac"), getIntent().getStringExtra("device_name")));

        // Inserts the device, then reloads the list for this MAC so it carries any stored
        // password; clearing first drops the temporary entry.
        deviceStore.insertDevices(savedDevices);

        savedDevices.clear();
        savedDevices = deviceStore.getDevices(getIntent().getStringExtra("device_mac"));

        Log.d(TAG, "device name = " + getIntent().getStringExtra("device_name"));
        Log.d(TAG, "device mac = " + getIntent().getStringExtra("device_mac"));
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removing all callbacks cancels the auto retry, the timeout and any status poll, so leaving
     * the screen stops polling for good.
     */
    protected void onPause() {
        super.onPause();
        isForeground = false;
        handler.removeCallbacksAndMessages(null);
    }

    protected void onResume() {
        super.onResume();
        isForeground = true;
        Log.d(TAG, "onResume");
        setupHeader();
        setupDrawer();
        checkConnection();

        // Coming back after an auto attempt that got no reply leaves the screen instead of
        // waiting.
        if (hasDoneTryingPassword && !deviceResponded) {
            Log.d(TAG, "onResume, hasDoneTryingPassword = " + hasDoneTryingPassword);
            Log.d(TAG, "onResume, hasDeviceResponded = " + deviceResponded);
            onBackPressed();
        }
        if (!hasDoneTryingPassword) {
            Log.d(TAG, "onResume Trying password entry");

            // Retry the stored password once, then give up after a timeout
            for (int i = 0; i < savedDevices.size(); i++) {
                if (savedDevices.get(i).getMac().equalsIgnoreCase(getIntent().getStringExtra("device_mac")) && !savedDevices.get(i).getPassword().isEmpty()) {
                    savedPassword = savedDevices.get(i).getPassword();
                    final int deviceIndex = i;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onResume Trying password-1");
                            sendPassword(savedDevices.get(deviceIndex).getPassword());
                        }
                    });
                    // Cleared before the timers are posted, so only replies to this attempt count.
                    deviceResponded = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!deviceResponded && isForeground) {
                                Log.d(TAG, "onResume Trying password-2");
                                sendPassword(savedDevices.get(deviceIndex).getPassword());
                            }
                        }
                    }, 1000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!deviceResponded && !isFinishing()) {
                                Log.d(TAG, "onResume Trying password-Timeout");
                                Password.this.onBackPressed();
                            }
                        }
                    }, 1500);
                    // The form stays hidden during the auto attempt; the invalid-password branch
                    // shows it again.
                    mainLayout.setVisibility(View.GONE);
                    hasDoneTryingPassword = true;
                    break;
                }
            }
        }
    }

    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Registered in onStart and removed in onStop, so device replies are handled only while
        // the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.passwordReceiver, new IntentFilter("password"));
    }

    protected void onStop() {
        if (this.passwordReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.passwordReceiver);
        }
        super.onStop();
    }

}
