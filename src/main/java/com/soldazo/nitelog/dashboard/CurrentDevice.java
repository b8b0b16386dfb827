/*
 * Shows the live state of a Bluetooth-connected device by mirroring its LCD display, and turns
 * taps and long presses on the arrow and power controls into short command messages. When the
 * device is connected, onResume requests the firmware version, device ID and date/time, then
 * starts the LCD service. Replies arrive as local broadcasts of raw byte arrays. The receiver
 * routes each one by acknowledgement, message number and length to a handler that updates the
 * views. The firmware version and serial number sit in static state that other screens read
 * through the static getters.
 */
package com.soldazo.nitelog.dashboard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldazo.nitelog.Alerts_screen;
import com.soldazo.nitelog.AutoZMode;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.Settings;
import com.soldazo.nitelog.sync.SyncData;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Activity on the shared Bluetooth base class. It is the click and long-click listener for its own
 * controls and for the disconnect popup, and it dispatches each event by view id.
 */
public class CurrentDevice extends CommonBluetooth implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Action that LCD info broadcasts must carry to reach lcdInfoBroadcastReceiver; the payload is
     * the byte array stored under lcdInfoBroadcastDataName.
     */
    public static final String lcdInfoBroadcastIntentName = "lcdInfoBroadcastIntent";
    public static final String lcdInfoBroadcastDataName = "lcdInfoBroadcastData";
    /**
     * Digits of the last firmware reply joined into one string, e.g. bytes 2,1,0,8 become "2108".
     * It is static so isAutoStartAvailable can be called without an instance, and onCreate resets
     * it.
     */
    static String z1FirmwareVersion = "";
    Handler handler = new Handler();
    Context context;
    TextView tvHeading,tvPressure,tv_ramp,tvDeviceName,tvFirmware,tvWaterPressure,tvPressureTextOnOff;
    LinearLayout llPower,llDisconnect,llCancel;
    ImageView iv_ramp,ivCharger,ivBattery,ivUp,ivDeviceInfo,ivPower,ivDown;
    /**
     * The first back press sets this and it clears 2000 ms later; a second press while it is set
     * leaves the activity.
     */
    boolean doubleBackToExitPressedOnce= false;
    Dialog disconnectDialog;
    PreferenceFile file;
    RelativeLayout rlSetting,rlAlerts,rl_sync,rl_monitor;
    TextView tvRampTime;
    ProgressDialog dialog ;
    /**
     * Checked before each short-press command; while true, taps on up, down and power send nothing
     * and show no toast.
     */
    boolean isDisconnected = false ;
    /**
     * Whether the device heading text last named APAP or CPAP. Starts true and is passed to
     * Settings as the "isAPAP" extra.
     */
    private boolean isAPAP = true ;
    /**
     * Reused calendar that handleMSG_GetDateTime fills with the device clock before comparing it
     * with the phone clock.
     */
    Calendar z1DateTimeCal = Calendar.getInstance();

    /**
     * Leaves the screen when the Bluetooth status broadcast reports a disconnect: it opens the
     * connect-device screen and finishes this activity. Broadcasts without the status extra, and
     * other status values, are ignored.
     */
    private BroadcastReceiver bleConnectDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("bleStatus")) {
                int bleCurrentStatus = intent.getIntExtra(bleStatus, bleStatusDisconnect);
                if (bleCurrentStatus != bleStatusConnect && bleCurrentStatus == bleStatusDisconnect) {
                    startConnectDeviceActivity();
                    finish();
                }
            }
        }
    };

    /**
     * A reply is acted on only when its first byte equals ACK and its message number and total
     * length match a known pair. For example, number 96 with 13 bytes goes to the display handler
     * and 104 with 18 bytes goes to the text handler. Anything else, including every non-ACK
     * message, falls through with no effect.
     */
    private BroadcastReceiver lcdInfoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] dataArray = intent.getByteArrayExtra(lcdInfoBroadcastDataName);

            byte messageType = dataArray[0];
            boolean isACK = messageType == ACK;

            byte messageNumber = dataArray[2];  // Get the #defined CRC MSG_NR number in the 3th byte in the message

            if (! isACK)    //When it is a Z1's momentary request the messagenumber is at the 4th byte of array if its not a ACK
                messageNumber = dataArray[3];

            if (isACK && messageNumber == 96 && dataArray.length == 13) handleMSG_GetLCD_DisplayInfo1(dataArray);
            else if (isACK && messageNumber == 104 && dataArray.length == 18) handleMSG_GetLCD_DisplayInfo2(dataArray);
            else if (isACK && messageNumber == 55 && dataArray.length == 8) handleMSG_GetFirmwareVersion(dataArray);
            else if (isACK && messageNumber == 51 && dataArray.length == 12) handleMSG_GetDeviceID(dataArray);
            else if (isACK && messageNumber == 63 && dataArray.length == 10) handleMSG_GetDateTime(dataArray);
            else if (isACK && messageNumber == 34); //when we send date/time from mobile
        }
    };
    /**
     * Order matters: initializeView assigns the views, including the toolbar Bluetooth icon and
     * the disconnect dialog, before setToolbarData and setClickListener use them. The firmware
     * string and serial number are cleared so no earlier device's values are shown or used before
     * fresh replies arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_device);
        context=this;
        file=PreferenceFile.getInstance();
        initializeView();
        setToolbarData();
        setClickListener();
        toolText.setText(getString(R.string.current_device));
        setFont();
        dialog = new ProgressDialog(context);
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        z1FirmwareVersion = "";
        deviceSerialNumber = "";
    }

    /**
     * Applies the digital-style font from the app assets to the two LCD text fields.
     */
    private void setFont() {
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "digital.ttf");
        tvPressure.setTypeface(custom_font);
        tvHeading.setTypeface(custom_font);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listen for LCD info and connection status while the activity is visible
        LocalBroadcastManager.getInstance(this).registerReceiver(lcdInfoBroadcastReceiver, new IntentFilter(lcdInfoBroadcastIntentName));
        LocalBroadcastManager.getInstance(this).registerReceiver(bleConnectDisconnectReceiver, new IntentFilter(bleStatusBroadcastIntent));

        // Registering in onStart rather than onResume means both receivers are already listening
        // when onResume sends its requests.
        checkAndAskForSync();
    }

    /**
     * Asks whether to sync now. Both yes and no store the flag as true, so the prompt comes back
     * only while neither button has been chosen. Yes opens SyncData with "sync_now" and request
     * code 1111, the same path as the sync tile in onClick.
     */
    private void checkAndAskForSync() {
        if (!file.getPreferenceBooleanData(context,SharedPreferenceKey.SYNC_DEVICE_NOW_CHECKED)){
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_start_sync_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            file.savePreferenceBooleanData(context, SharedPreferenceKey.SYNC_DEVICE_NOW_CHECKED, true);
                            Intent syncIntent = new Intent(context,SyncData.class);
                            syncIntent.putExtra("sync_now",true);
                            startActivityForResult(syncIntent,1111);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    file.savePreferenceBooleanData(context, SharedPreferenceKey.SYNC_DEVICE_NOW_CHECKED, true);
                }
            })
                    .show();
        }
    }

    /**
     * Unregisters the two receivers paired with onStart, so broadcasts that arrive while the
     * screen is hidden are not handled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lcdInfoBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleConnectDisconnectReceiver);
    }

    /**
     * Stops the LCD service before the base class teardown runs.
     */
    @Override
    protected void onDestroy() {
        stopLCDService();
        super.onDestroy();
    }

    /**
     * Two-press exit: the first press only sets the flag and shows a hint, and a second press
     * within 2000 ms uses the default back handling. E.g. presses at 0 ms and 1500 ms exit, while
     * presses at 0 ms and 2500 ms just show the hint twice.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.click_back_to_exit), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }
    /**
     * Looks up every LCD view and sets the ramp and pressure labels from HTML strings. The stored
     * device name has one string resource replaced by another; the try block keeps a failing
     * lookup from stopping the rest of setup. It ends by building the disconnect dialog, so its
     * buttons are wired before any click.
     */
    private void initializeView() {
        ivUp=(ImageView)findViewById(R.id.ivUp);
        ivDeviceInfo=(ImageView)findViewById(R.id.ivDeviceInfo);
        tvDeviceName=(TextView)findViewById(R.id.tvDeviceName);
        tvFirmware=(TextView)findViewById(R.id.tvFirmware);
        llPower=(LinearLayout)findViewById(R.id.llPower);
        ivPower=(ImageView)findViewById(R.id.ivPower);
        ivDown=(ImageView)findViewById(R.id.ivDown);
        tvPressure=(TextView) findViewById(R.id.tv_pressure);
        tvHeading=(TextView) findViewById(R.id.tv_heading);
        rlSetting=(RelativeLayout)findViewById(R.id.rl_settings) ;
        tv_ramp=(TextView) findViewById(R.id.tv_ramp) ;
        tv_ramp.setText(Html.fromHtml(getString(R.string.ramp_caps))) ;
        iv_ramp=(ImageView)findViewById(R.id.iv_ramp) ;
        ivBluetooth=(ImageView)findViewById(R.id.iv_bluetooth) ;
        ivCharger=(ImageView)findViewById(R.id.ivCharger) ;
        ivBattery=(ImageView)findViewById(R.id.iv_battery) ;
        tvWaterPressure=(TextView)findViewById(R.id.tv_water_pressure) ;
        tvWaterPressure.setText(Html.fromHtml(getString(R.string.current_device_pressure))) ;
        try {
            tvDeviceName.setText(file.getPreferenceData(context, SharedPreferenceKey.DEVICE_NAME).replace(getString(R.string.z1),getString(R.string.soldazo)));
        }catch (Exception e){
            e.printStackTrace();
        }
        tvRampTime=(TextView) findViewById(R.id.tv_ramp_time) ;
        rlAlerts=(RelativeLayout) findViewById(R.id.rlAlerts) ;
        rl_sync=(RelativeLayout) findViewById(R.id.rl_sync) ;
        rl_monitor=(RelativeLayout) findViewById(R.id.rl_monitor) ;
        tvPressureTextOnOff=(TextView) findViewById(R.id.tvPressureTextOnOff) ;
        createDisconnectPopUp();
    }
    /**
     * Shows the phone, menu and Bluetooth icons in the toolbar from the base class; this needs
     * ivBluetooth, which initializeView sets.
     */
    private void setToolbarData() {

        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.mobile));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.bluetooth));
    }
    /**
     * Short taps on every control go to onClick, and only up, down and power also get long presses
     * through onLongClick. The menu icon toggles the side drawer and hides the soft keyboard as
     * the drawer opens.
     */
    private void setClickListener() {
     ivUp.setOnClickListener(this);
     llPower.setOnClickListener(this);
     rlAlerts.setOnClickListener(this);
     ivDown.setOnClickListener(this);
     rl_monitor.setOnClickListener(this);
     rl_sync.setOnClickListener(this);

     ivUp.setOnLongClickListener(this);
     llPower.setOnLongClickListener(this);
     ivDown.setOnLongClickListener(this);

      rlSetting.setOnClickListener(this);
      ivBluetooth.setOnClickListener(this);
      ivDeviceInfo.setOnClickListener(this);
        ivMenuStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    drawer.openDrawer(Gravity.START);
                }
            }
        });
    }

    /**
     * Without a connection, this shows placeholder text and hides the battery, charger and unit
     * label. With one, it starts the login service, sends the firmware, device ID and date/time
     * requests, then starts the LCD service. The answers come back later through
     * lcdInfoBroadcastReceiver, not as return values.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!mBluetoothHelper.isConnected()){
            tvPressure.setText("-.-");
            Toast.makeText(this,R.string.device_not_connected,Toast.LENGTH_SHORT).show();
            tvHeading.setText("");
            ivCharger.setVisibility(View.INVISIBLE);
            ivBattery.setVisibility(View.INVISIBLE);
            tvWaterPressure.setVisibility(View.INVISIBLE);
        }

        else {
            startLoginService();
            Send_MSG_GetFirmwareVersion();
            Send_MSG_GetDeviceID();
            Send_MSG_GetDateTime();
            startLCDService();
        }
    }

    /**
     * Builds three identical blink animations, alpha 0 to 1 over 250 ms and reversing forever, one
     * each for pressure, ramp time and battery, so each view blinks on its own. Every status byte
     * follows the 0/1/2 scheme: any positive value shows the view, only 2 starts its blink, and
     * any other value clears the blink.
     */
    private void handleMSG_GetLCD_DisplayInfo1(byte[] dataArray) {

        Animation animRampTime = new AlphaAnimation(0.0f, 1.0f);
        animRampTime.setDuration(250);
        animRampTime.setStartOffset(20);
        animRampTime.setRepeatMode(Animation.REVERSE);
        animRampTime.setRepeatCount(Animation.INFINITE);
        Animation animPressureValue = new AlphaAnimation(0.0f, 1.0f);
        animPressureValue.setDuration(250);
        animPressureValue.setStartOffset(20);
        animPressureValue.setRepeatMode(Animation.REVERSE);
        animPressureValue.setRepeatCount(Animation.INFINITE);
        Animation animBatteryCharging = new AlphaAnimation(0.0f, 1.0f);
        animBatteryCharging.setDuration(250);
        animBatteryCharging.setStartOffset(20);
        animBatteryCharging.setRepeatMode(Animation.REVERSE);
        animBatteryCharging.setRepeatCount(Animation.INFINITE);

        byte messageType = dataArray[0];
        boolean isACK = messageType == ACK;
        byte messageNumber = dataArray[2];  // Get the #defined CRC MSG_NR number in the 3th byte in the message

        if (isACK && messageNumber == 96 && dataArray.length == 13) {
            byte pressureShowStatus = dataArray[3];          // 0 - hide, 1 - shown, 2 - flashing
            // The & 0xFF reads the byte as unsigned, so 0x96 gives 150 and then 15.0 rather than a
            // negative value; 140 gives 14.0.
            double treatmentPressure  = (dataArray[4] & 0xFF) / 10.0;     // Real value (= byte/10.0)
            byte rampShowStatus = dataArray[5];
            byte rampBars = dataArray[6];            // value 0 - 5
            byte rampTimeStatus = dataArray[7];         // 0 - hide, 1 - shown, 2 - flashing
            byte rampTime = dataArray[8];             // Ramp time in minutes
            byte batteryShowStatus = dataArray[9];  // 0 - hide, 1 - shown, 2 - flashing
            byte batteryBars = dataArray[10];
            byte acPower = dataArray[11];               // 0: off mains, 1: mains on

            tvPressure.setText(String.format(Locale.getDefault(), "%.1f",treatmentPressure));

            if (pressureShowStatus > 0) tvPressure.setVisibility(View.VISIBLE);
            else tvPressure.setVisibility(View.INVISIBLE);

            if (pressureShowStatus == 2) tvPressure.startAnimation(animPressureValue) ;
            else tvPressure.clearAnimation();


            // Bars 0 to 4 each pick an image, and any other value falls back to the one-bar image.
            // The image is set even while hidden, so it is right once shown.
            int batteryId ;
            switch (batteryBars) {
                case 0:  batteryId = R.drawable.batter_zero; break;
                case 1:  batteryId = R.drawable.battery_one; break;
                case 2:  batteryId = R.drawable.battery_two; break;
                case 3:  batteryId = R.drawable.battery_three; break;
                case 4:  batteryId = R.drawable.battery_four; break;
                default: batteryId = R.drawable.battery_one; break;
            }
            if (batteryShowStatus > 0) ivBattery.setVisibility(View.VISIBLE);
            else ivBattery.setVisibility(View.INVISIBLE);
            ivBattery.setImageDrawable(context.getResources().getDrawable(batteryId));
            if (batteryShowStatus == 2) ivBattery.startAnimation(animBatteryCharging);
            else ivBattery.clearAnimation();

            // The charger icon appears only when acPower is exactly 1.
            if (acPower == 1) {
                ivCharger.setVisibility(View.VISIBLE);
                ivCharger.setImageDrawable(context.getResources().getDrawable(R.drawable.ac));
            }
            else ivCharger.setVisibility(View.INVISIBLE);

            // Bars 0 to 5 map to the ramp images, and any other value shows the empty outline.
            int rampId;
            switch (rampBars) {
                case 0:  rampId = R.drawable.ramp_led_image_outline; break;
                case 1:  rampId = R.drawable.ramp_led_image_line1; break;
                case 2:  rampId = R.drawable.ramp_led_image_line2; break;
                case 3:  rampId = R.drawable.ramp_led_image_line3; break;
                case 4:  rampId = R.drawable.ramp_led_image_line4; break;
                case 5:  rampId = R.drawable.ramp_led_image_line5; break;
                default: rampId = R.drawable.ramp_led_image_outline;
            }
            // %2d pads the minutes to two characters, e.g. 5 becomes " 5", followed by the minutes
            // label.
            tvRampTime.setText(String.format(Locale.getDefault(), "%2d "+getString(R.string.minutes_caps), rampTime));
            if (rampTimeStatus > 0) tvRampTime.setVisibility(View.VISIBLE);
            else tvRampTime.setVisibility(View.INVISIBLE);
            if (rampTimeStatus == 2) tvRampTime.startAnimation(animRampTime);
            else tvRampTime.clearAnimation();

            if (rampShowStatus > 0) {
                iv_ramp.setVisibility(View.VISIBLE);
                tv_ramp.setVisibility(View.VISIBLE);
            }
            else
                {
                    iv_ramp.setVisibility(View.INVISIBLE);
                    tv_ramp.setVisibility(View.INVISIBLE);
                }
            iv_ramp.setImageDrawable(context.getResources().getDrawable(rampId));
        }
    }

    /**
     * Handles the 18-byte text reply. The bytes from index 4 up to, but not including, the last
     * byte (13 bytes) become the heading string through Alerts.getStringFromByteArray. Byte 3 sets
     * the heading visibility, and bytes 14 and 15 set the unit label and the pressure label.
     */
    private void handleMSG_GetLCD_DisplayInfo2(byte[] dataArray) {
        byte messageType = dataArray[0];
        boolean isACK = messageType == ACK;
        byte messageNumber = dataArray[2];  // Get the #defined CRC MSG_NR number in the 3th byte in the message

        if (isACK && messageNumber == 104 && dataArray.length == 18) {
            byte[] displayArray = Arrays.copyOfRange(dataArray, 4, dataArray.length-1);
            byte textShowStatus = dataArray[3];
            byte reservedByte12 = dataArray[12];
            byte reservedByte13 = dataArray[13];
            byte cmH20TextShowStatus = dataArray[14];   // 0 - hide, 1 - shown, 2 - flashing
            byte pressureTextShowStatus = dataArray[15];// 0 - hide, 1 - shown, 2 - flashing

            tvHeading.setText(Alerts.getStringFromByteArray(displayArray));
            if (textShowStatus > 0) tvHeading.setVisibility(View.VISIBLE);
            else tvHeading.setVisibility(View.INVISIBLE);
            if (cmH20TextShowStatus > 0) tvWaterPressure.setVisibility(View.VISIBLE);
            else tvWaterPressure.setVisibility(View.INVISIBLE);
            if (pressureTextShowStatus > 0) {tvPressureTextOnOff.setVisibility(View.VISIBLE);
            }
            else tvPressureTextOnOff.setVisibility(View.INVISIBLE);

            // The mode flag follows the heading text, ignoring case. "apap" is tested first, and
            // text that names neither keeps the previous value.
            if (Alerts.getStringFromByteArray(displayArray).toLowerCase().contains("apap")) {
                isAPAP = true;
            }
            else if (Alerts.getStringFromByteArray(displayArray).toLowerCase().contains("cpap")) {
                isAPAP = false;
            }
        }
    }

    /**
     * Bytes 3 to 6 are the digits. "%1d" adds no padding, so each byte prints its full decimal
     * value, e.g. 2,1,0,8 gives "2108". The same four numbers fill the firmware label format
     * string.
     */
    private void handleMSG_GetFirmwareVersion(byte[] dataArray) {
        byte messageType = dataArray[0];
        boolean isACK = messageType == ACK;
        byte messageNumber = dataArray[2];  // Get the #defined CRC MSG_NR number in the 3th byte in the message

        if (isACK && messageNumber == 55 && dataArray.length == 8) {
            byte firstNum = dataArray[3];
            byte secondNum = dataArray[4];
            byte thirdNum = dataArray[5];
            byte fourthNum = dataArray[6];

            z1FirmwareVersion = String.format(Locale.getDefault(),"%1d%1d%1d%1d", firstNum, secondNum, thirdNum, fourthNum);
            tvFirmware.setText(String.format(Locale.getDefault(),getString(R.string.firmware),firstNum, secondNum, thirdNum, fourthNum));
        }
    }

    /**
     * Builds the serial number from bytes 3 to 10, one character per byte, and shows it after the
     * name label. Only the receiver calls it, after the same ACK, number 51 and 12-byte checks.
     */
    private void handleMSG_GetDeviceID(byte[] dataArray) {
        Log.d("got","handleMSG_GetDeviceID");
        byte messageType = dataArray[0];
        boolean isACK = messageType == ACK;
        byte messageNumber = dataArray[2];  // Get the #defined CRC MSG_NR number in the 3th byte in the message

        StringBuilder sb = new StringBuilder();
        if (isACK && messageNumber == 51 && dataArray.length == 12) {
            for (int ii=3; ii<11; ii++) { // handle the 8 ASCII bytes of the device id
                sb.append((char)dataArray[ii]);
            }
        }
        deviceSerialNumber = sb.toString();
        tvDeviceName.setText(String.format(Locale.getDefault(),getString(R.string.soldazo)+" %s", deviceSerialNumber));
    }

    private void handleMSG_GetDateTime(byte[] dataArray) {
        byte messageType = dataArray[0];
        boolean isACK = messageType == ACK;
        byte messageNumber = dataArray[2];  // Get the #defined CRC MSG_NR number in the 3th byte in the message

        if (isACK && messageNumber == 63 && dataArray.length == 10) {
            // Fields set here to the device clock: year offset, month, day, hour, minute and
            // second from bytes 3 to 8.
            z1DateTimeCal.set(
                    2000+dataArray[3], // Year: given as offset from 2000
                    dataArray[4]-1,    // Month: January is 0
                    dataArray[5],      // Day in month
                    dataArray[6],      // Hour
                    dataArray[7],      // Minutes
                    dataArray[8]);     // Seconds

            // Compute if there is a difference in time more than 10 minutes
            long diffMinutes;

            Date deviceDateTime = z1DateTimeCal.getTime() ;
            Calendar currentCalendar = Calendar.getInstance();
            Date currentDateTime = currentCalendar.getTime() ;
            long diff = currentDateTime.getTime()-deviceDateTime.getTime();

            // toMinutes truncates toward zero. A device 12 minutes behind gives 720000 ms and 12,
            // which prompts. A device 9 min 59 s ahead gives -599000 ms and -9, which does not
            // prompt. Math.abs lets the check work in both directions.
            diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff) ;

            if (Math.abs(diffMinutes) >= 10) {
                // Ask whether the device time should be updated to local time
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(file.getPreferenceData(context,SharedPreferenceKey.DEVICE_NAME))
                        .setMessage(R.string.alert_confirm_msg_change_date_time)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Send_MSG_UpdateDateTime ();
                            }})
                        .setNegativeButton(R.string.no, null).show();
            }
        }
    }

    /**
     * Static access to the serial number that handleMSG_GetDeviceID sets. The field comes from the
     * base class, and onCreate clears it.
     */
    public static String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * Compares as strings, character by character: "2108" gives true and "2107" gives false.
     */
    public static boolean isAutoStartAvailable() {
        return z1FirmwareVersion.compareTo("2107") > 0;
    }

    /**
     * Each remote-control command is a 3-byte array. Byte 0 holds the command number and byte 1
     * the length 3, while byte 2 stays zero; the base class SendMessage transmits it. Presses and
     * holds use distinct numbers from 97 to 103.
     */
    private void Send_MSG_RC_DownArrowPress() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 101;

        SendMessage(messageOut);
    }

    private void Send_MSG_RC_UpArrowPress() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 99;

        SendMessage( messageOut);
    }

    /**
     * Sent on a long press of power; a short press sends 97 through Send_MSG_RC_StartStopPress.
     */
    private void Send_MSG_RC_StartStopHold() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 98;

        SendMessage(messageOut);
    }

    private void Send_MSG_RC_StartStopPress() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 97;

        SendMessage(messageOut);
    }

    private void Send_MSG_RC_UpArrowHold() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 100;

        SendMessage( messageOut);
    }

    private void Send_MSG_RC_DownArrowHold() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 102;

        SendMessage(messageOut);
    }

    /**
     * Sent in place of a single-arrow hold when both arrows are held together; see onLongClick.
     */
    private void Send_MSG_RC_UpDownHold() {
        byte[] messageOut = new byte[3];
        messageOut[1] = 3;
        messageOut[0] = 103;

        SendMessage(messageOut);
    }

    /**
     * Requests use the same 3-byte layout, and the ACK reply carries the same number: 55 here is
     * matched by handleMSG_GetFirmwareVersion.
     */
    private void Send_MSG_GetFirmwareVersion() {
        byte[] messageOut = new byte[3];
        messageOut[0] = 55;
        messageOut[1] = 3;

        SendMessage(messageOut);
    }

    private void Send_MSG_GetDeviceID() {
        byte[] messageOut = new byte[3];
        messageOut[0] = 51;
        messageOut[1] = 3;

        SendMessage(messageOut);
    }
    private void Send_MSG_GetDateTime() {
        byte[] messageOut = new byte[3];
        messageOut[0] = 63;
        messageOut[1] = 3;

        SendMessage(messageOut);
    }
    /**
     * Sets the device clock to the phone's local time in a 9-byte message numbered 34. The
     * encoding is the reverse of handleMSG_GetDateTime: year minus 2000 and month plus 1, so
     * Calendar month 0 is sent as 1. Byte 8 stays zero, and the receiver's number-34 branch
     * absorbs the ACK.
     */
    private void Send_MSG_UpdateDateTime() {
        Calendar curDateTimeCal = Calendar.getInstance();

        byte[] messageOut = new byte[9];
        messageOut[0] = 34;
        messageOut[1] = 9;                           // Message Length in bytes
        messageOut[2] = (byte) (curDateTimeCal.get(Calendar.YEAR) - 2000);       // Update Year
        messageOut[3] = (byte) (curDateTimeCal.get(Calendar.MONTH) + 1);       // Update Month
        messageOut[4] = (byte) (curDateTimeCal.get(Calendar.DAY_OF_MONTH));  // Update Day
        messageOut[5] = (byte) (curDateTimeCal.get(Calendar.HOUR_OF_DAY));   // Update Hours in 24 hour format
        messageOut[6] = (byte) curDateTimeCal.get(Calendar.MINUTE);          // Update Minutes
        messageOut[7] = (byte) curDateTimeCal.get(Calendar.SECOND);          // Update Seconds

        SendMessage(messageOut);
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own views first, then the switch handles this screen's ids.
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.rlAlerts:
                startActivity(new Intent(this,Alerts_screen.class));
                break ;
            case R.id.rl_settings:
                // Stops the LCD service before leaving and passes the mode flag, so Settings gets
                // the value from the latest heading text.
                handler.removeCallbacks(null);
                stopLCDService();
                handler.removeCallbacksAndMessages(handler);
                Intent intent = new Intent(this,Settings.class);
                intent.putExtra("isAPAP",isAPAP);
                startActivity(intent);
                break ;
            case R.id.ivUp:
                // Short presses send only when the screen is not flagged disconnected and the link
                // reports connected; a lost link gives a toast instead.
                if (!isDisconnected) {
                    if (mBluetoothHelper.isConnected()) {
                        Send_MSG_RC_UpArrowPress();
                    }
                    else Toast.makeText(this,getString(R.string.device_not_connected),Toast.LENGTH_SHORT).show();
                }
                break ;
            case R.id.ivDeviceInfo:
                // Request code 988; onActivityResult only passes to super, so nothing here uses
                // the result.
                startActivityForResult(new Intent(context,AutoZMode.class),988);
                break ;
            case R.id.llPower:
                if (!isDisconnected) {
                    if (mBluetoothHelper.isConnected()) {
                        Send_MSG_RC_StartStopPress();
                    } else Toast.makeText(this, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                }
                break ;
            case R.id.ivDown:
                if (!isDisconnected) {
                    if (mBluetoothHelper.isConnected()) {
                        Send_MSG_RC_DownArrowPress();
                    } else
                        Toast.makeText(this, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                }
                break ;
            case R.id.rl_sync:
                Intent syncIntent = new Intent(context, SyncData.class);
                syncIntent.putExtra("sync_now", true);
                startActivityForResult(syncIntent, 1111);
                break ;
            case R.id.iv_bluetooth:
                // The popup opens only while connected; otherwise the tap does nothing.
                if (mBluetoothHelper.isConnected()){ showDisconnectPopUp();}
                break ;
            case R.id.llDisconnect:
                // Closes the popup. If still connected, it disconnects and resets the LCD views to
                // placeholders. The connect screen opens in either case.
                disconnectDialog.dismiss();
                disconnectDialog.cancel();
                if (mBluetoothHelper.isConnected()){
                    disconnectBluetooth() ;
                    ivCharger.setVisibility(View.INVISIBLE);
                    ivBattery.setVisibility(View.INVISIBLE);
                    tvHeading.setText("");
                    tvPressure.setText("-.-");
                    iv_ramp.setVisibility(View.INVISIBLE);
                    tvRampTime.setVisibility(View.INVISIBLE);
                    tv_ramp.setVisibility(View.INVISIBLE);
                    tvWaterPressure.setVisibility(View.INVISIBLE);
                    tvPressureTextOnOff.setText(getString(R.string.pressure_on_off));
                    Toast.makeText(getApplicationContext(),getString(R.string.device_disconnected), Toast.LENGTH_SHORT).show();
                }
                startConnectDeviceActivity();
                break ;
            case R.id.llCancel:
                disconnectDialog.dismiss();
                disconnectDialog.cancel();
                break ;
        }
    }
    /**
     * Builds the popup once as a full-size window with a transparent background, anchored at the
     * bottom with the up/down animation style. Its two buttons route to onClick by id.
     */
    private void createDisconnectPopUp() {

        disconnectDialog = new Dialog(this);
        disconnectDialog.setContentView(R.layout.device_disconnect_popup);
        disconnectDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        disconnectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        disconnectDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        disconnectDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        llDisconnect=(LinearLayout)disconnectDialog.findViewById(R.id.llDisconnect) ;
        llCancel=(LinearLayout)disconnectDialog.findViewById(R.id.llCancel) ;
        llDisconnect.setOnClickListener(this);
        llCancel.setOnClickListener(this);

    }

    private void showDisconnectPopUp() {
        disconnectDialog.show();
    }


    /**
     * Returning true consumes each long press, so the same gesture is not also delivered to
     * onClick as a tap. For an arrow, if the other arrow is pressed at that moment, one combined
     * hold is sent and the other arrow's pending long press is cancelled, so its handler does not
     * send a second command. Unlike taps, this does not check isDisconnected.
     */
    @Override
    public boolean onLongClick(View v) {
        switch(v.getId()) {
            case R.id.llPower:
                if (mBluetoothHelper.isConnected()) {
                    Send_MSG_RC_StartStopHold();
                }
                break;
            case R.id.ivUp:
                if (mBluetoothHelper.isConnected()) {  // check if both up and down arrow are pressed at the same time
                    ImageView iv = (ImageView) findViewById(R.id.ivDown);
                    if (iv.isPressed()) {
                        iv.cancelLongPress();   // Make sure that the down arrow key will not get any events
                        Send_MSG_RC_UpDownHold();
                    }
                    else {
                        Send_MSG_RC_UpArrowHold();
                    }
                }
                break;
            case R.id.ivDown:
                if (mBluetoothHelper.isConnected()) {  // check if both up and down arrow are pressed at the same time
                    ImageView iv = (ImageView) findViewById(R.id.ivUp);
                    if (iv.isPressed()) {
                        // Make sure that the up arrow key will not get any events
                        iv.cancelLongPress();
                        Send_MSG_RC_UpDownHold();
                    } else {
                        Send_MSG_RC_DownArrowHold();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Results from SyncData (1111) and AutoZMode (988) get only the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Stopping the LCD service here, with onResume restarting it when connected, keeps the
        // service running only while this screen is in front.
        handler.removeCallbacks(null);
        stopLCDService();
        handler.removeCallbacksAndMessages(handler);
        super.onPause();
    }
}
