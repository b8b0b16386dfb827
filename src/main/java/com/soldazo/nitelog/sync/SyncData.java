/*
 * Drives the sleep-data screen: pulling records from a connected Bluetooth device, pushing them to
 * the cloud, and wiping the local copy. When the link is up at creation it asks the device for its
 * identifier, and eventsReceivers turns the reply into deviceSerialNumber. A sync tap then looks
 * up the newest stored record for that identifier and sends a download request carrying six of its
 * bytes. Progress and results arrive as local broadcasts, registered in onStart and removed in
 * onStop, and all four receivers drive one shared progress dialog.
 */
package com.soldazo.nitelog.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.soldazo.nitelog.DownloadSyncService;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

/**
 * Relies on inherited members such as mBluetoothHelper, preferenceFile, SendMessage,
 * deviceSerialNumber, mDeviceDataDownloadInProgress and the toolbar views, and serves as the click
 * listener for the three buttons.
 */
public class SyncData extends CommonBluetooth implements View.OnClickListener {

    public static String TAG = SyncData.class.getSimpleName();
    /**
     * One dialog is reused for device downloads and cloud syncs alike; a progress update only
     * changes its message, and every dismissal runs the listener set in onCreate.
     */
    ProgressDialog downloadSyncInProgressDialog;
    Context context;
    Button btnSyncSleepData, btnDeleteSleepData, btnDataSyncCloud;
    Switch switchWifi;
    TextView tvLastSyncDate, txtLastCloudSyncDate;
    private TextView title_sync_with_cloud, descp_sync_with_cloud, tv_delete_data_from_this_phone_desc_without_cloud, tv_delete_data_from_this_phone_desc_with_cloud;
    /**
     * Set by disconnectReceiver and cleared in onStart; the sync button checks it together with
     * isConnected.
     */
    boolean isDisconnected = false;
    private SQLiteDatabase database;
    private LocalHelper localHelper;
    private RelativeLayout rl_last_sync_cloud, rl_sync_with_wifi;
    /**
     * Handles the BLE status broadcast by relaying a "syncCompleted" local broadcast for any other
     * receiver of that action, then warning the user and closing the dialog.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Alerts.showLog("Dismiss", "BroadcastReceiver");
            Intent intents = new Intent("syncCompleted");
            intents.putExtra("syncCompleted", "syncCompleted");
            LocalBroadcastManager.getInstance(SyncData.this).sendBroadcast(intents);
            Alerts.showToast(context, getString(R.string.disconnected_from_device));
            // Later sync taps on this screen show the connect prompt until it starts again.
            isDisconnected = true;
            dismissDownloadSyncInProgressDialog();
        }
    };
    /**
     * Only intents carrying the result extra count, and the date shown is read from SYNC_DAY at
     * that moment rather than from the intent.
     */
    private BroadcastReceiver deviceDownloadCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(deviceDownloadBroadcastActionResult)) {
                tvLastSyncDate.setText(preferenceFile.getPreferenceData(context, SharedPreferenceKey.SYNC_DAY));
                dismissDownloadSyncInProgressDialog();
                UtilityClass.showSuccessAlert(SyncData.this, getString(R.string.alert_download_data_complete_msg));
            }
        }
    };
    /**
     * A reply counts as the identifier answer only when byte 0 is ACK, byte 2 is 0x33 and it is
     * exactly 12 bytes long; any other reply closes the progress dialog, so an unrelated event
     * during a download also hides it.
     */
    private BroadcastReceiver eventsReceivers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("events")) {
                byte[] dataArray = intent.getByteArrayExtra("events");
                boolean isACK = false;
                if (dataArray[0] == ACK) {
                    isACK = true;
                }

                byte messageNumber = dataArray[2];

                if (isACK && messageNumber == 0x33 && dataArray.length == 12) {
                    handleMSG_GetDeviceID(dataArray);
                } else {
                    if (downloadSyncInProgressDialog != null)
                        dismissDownloadSyncInProgressDialog();
                }
            }

        }
    };

    // for cloud sync
    private BroadcastReceiver syncCloudStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            // Both actions carry the same percent and status extras: below 100 the dialog is shown
            // or refreshed, and at 100 it closes and status picks the alert. For example 40 shows
            // the cloud loader text with 40 formatted in, while 100 with status false shows the
            // cloud error alert.
            if ("com.soldazo.nitelog.action.syncWithCloudProgressStatus".equals(actionString)) {
                // A missing percent defaults to 0, which keeps the dialog up; a missing status
                // counts as failure.
                int percCompleted = intent.getIntExtra("com.soldazo.nitelog.extra.downloadSyncPercentCompleted", 0);
                boolean status = intent.getBooleanExtra("com.soldazo.nitelog.extra.downloadSyncFinalStatus", false);
                if (percCompleted < 100) {
                    showDownloadSyncInProgressDialog(String.format(getString(R.string.loader_sync_cloud), percCompleted));
                } else {
                    dismissDownloadSyncInProgressDialog();

                    if (status) {
                        String saveDate = preferenceFile.getPreferenceData(SyncData.this, SharedPreferenceKey.SYNC_CLOUD_DAY);
                        txtLastCloudSyncDate.setText(saveDate);
                        UtilityClass.showSuccessAlert(SyncData.this, getString(R.string.alert_sync_cloud_complete_msg));
                    } else {
                        UtilityClass.showAlert(SyncData.this, getString(R.string.alert_sync_cloud_error_msg));
                    }
                }
            } else if ("com.soldazo.nitelog.action.downloadFromDeviceProgressStatus".equals(actionString)) {
                // Same flow for device downloads, except that progress uses the fixed loader text
                // and success reads SYNC_DAY instead of SYNC_CLOUD_DAY.
                int percCompleted = intent.getIntExtra("com.soldazo.nitelog.extra.downloadSyncPercentCompleted", 0);
                boolean status = intent.getBooleanExtra("com.soldazo.nitelog.extra.downloadSyncFinalStatus", false);
                if (percCompleted < 100) {
                    showDownloadSyncInProgressDialog(getString(R.string.loader_msg));
                } else {
                    dismissDownloadSyncInProgressDialog();

                    if (status) {
                        String saveDate = preferenceFile.getPreferenceData(SyncData.this, SharedPreferenceKey.SYNC_DAY);
                        tvLastSyncDate.setText(saveDate);
                        UtilityClass.showSuccessAlert(SyncData.this, getString(R.string.alert_download_data_complete_msg));
                    } else {
                        UtilityClass.showAlert(SyncData.this, getString(R.string.failed));
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_data);

        context = SyncData.this;

        downloadSyncInProgressDialog = new ProgressDialog(context);
        downloadSyncInProgressDialog.setCanceledOnTouchOutside(false);
        // Runs on every dismissal path, so a disconnect or an unrelated event that closes the
        // dialog also ends the download state and restarts the login service that
        // callDashboardDataService stopped.
        downloadSyncInProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDeviceDataDownloadInProgress = false;
                startLoginService();
            }
        });

        // initializeView must come first, because the calls after it use the views it looks up.
        initializeView();
        setToolbarData();
        _FOR_EU_COUNTRIES();
        setClickListener();

        localHelper = new LocalHelper(this, database);

        // When the link is not up yet, no identifier request is sent from this screen.
        if (mBluetoothHelper.isConnected())
            Send_MSG_GetDeviceID();

    }

    /**
     * With App.IS_EUROPE_COUNTRY set, the cloud button, its title and description, and the
     * last-cloud-date and Wi-Fi rows are hidden and the delete description without cloud is shown;
     * otherwise the reverse set is visible.
     */
    private void _FOR_EU_COUNTRIES() {
        if (App.IS_EUROPE_COUNTRY) {
            btnDataSyncCloud.setVisibility(View.GONE);
            title_sync_with_cloud.setVisibility(View.GONE);
            descp_sync_with_cloud.setVisibility(View.GONE);

            rl_last_sync_cloud.setVisibility(View.GONE);
            rl_sync_with_wifi.setVisibility(View.GONE);
            tv_delete_data_from_this_phone_desc_with_cloud.setVisibility(View.GONE);
            tv_delete_data_from_this_phone_desc_without_cloud.setVisibility(View.VISIBLE);
        } else {
            btnDataSyncCloud.setVisibility(View.VISIBLE);
            title_sync_with_cloud.setVisibility(View.VISIBLE);
            descp_sync_with_cloud.setVisibility(View.VISIBLE);

            rl_last_sync_cloud.setVisibility(View.VISIBLE);
            rl_sync_with_wifi.setVisibility(View.VISIBLE);
            tv_delete_data_from_this_phone_desc_with_cloud.setVisibility(View.VISIBLE);
            tv_delete_data_from_this_phone_desc_without_cloud.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Receivers live only between onStart and onStop, so broadcasts sent while the screen is
        // stopped are missed; onResume makes up for this by rereading the stored dates and closing
        // a stale dialog.
        final IntentFilter downloadAndSyncIntentFilter = new IntentFilter();
        downloadAndSyncIntentFilter.addAction("com.soldazo.nitelog.action.syncWithCloudProgressStatus");
        downloadAndSyncIntentFilter.addAction("com.soldazo.nitelog.action.downloadFromDeviceProgressStatus");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncCloudStatusReceiver, downloadAndSyncIntentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, new IntentFilter(bleStatusBroadcastIntent));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventsReceivers, new IntentFilter("events"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceDownloadCompletedReceiver, new IntentFilter(deviceDownloadBroadcastAction));
        // A disconnect counts from this start on, while disconnectReceiver listens; a link made
        // again meanwhile elsewhere is found by isConnected at the tap.
        isDisconnected = false;
        // The extra is removed once used, so only the start that asked for it syncs. It must run
        // after the receivers above are registered, or early progress broadcasts are lost.
        if (getIntent().hasExtra("sync_now")) {
            getIntent().removeExtra("sync_now");
            btnSyncSleepData.performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both dates are reread from preferences, since a sync may have finished while the
        // receivers were off.
        if (preferenceFile.getPreferenceData(context, SharedPreferenceKey.SYNC_DAY) != null)
            tvLastSyncDate.setText(preferenceFile.getPreferenceData(context, SharedPreferenceKey.SYNC_DAY));

        if ((preferenceFile.getPreferenceData(context, SharedPreferenceKey.SYNC_CLOUD_DAY) != null))
            txtLastCloudSyncDate.setText(preferenceFile.getPreferenceData(context, SharedPreferenceKey.SYNC_CLOUD_DAY));

        // A dialog left over from earlier is closed only when neither the service nor a device
        // download reports work in progress; with either running it stays up for later broadcasts
        // to update.
        if (!(DownloadSyncService.DownloadOrSyncInProgress()) && !mDeviceDataDownloadInProgress)
            dismissDownloadSyncInProgressDialog();

        // When connected, the login service is restarted except mid-download, since
        // callDashboardDataService stops it for the transfer; any exception here is swallowed, so
        // the date updates above still stand.
        try {
            if (mBluetoothHelper.isConnected()) {
                ivBluetooth.setImageDrawable(context.getResources().getDrawable(R.drawable.bluetooth));
                if (!mDeviceDataDownloadInProgress)
                    startLoginService();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must name the same four receivers that onStart registers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventsReceivers);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncCloudStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceDownloadCompletedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Replaces the task with a fresh Dashboard instead of returning to the previous screen;
        // super is not called, so the default back handling does not run.
        startActivity(new Intent(context, Dashboard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Returns true when the Wi-Fi switch is off; when it is on, returns true only if Wi-Fi is
     * enabled, and otherwise shows the turn-on alert and returns false so cloud sync does not
     * start.
     */
    private boolean checkWifiState() {
        if (switchWifi.isChecked()) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                return true;
            } else {
                UtilityClass.showAlert(context, getString(R.string.msg_switch_wifi_on));
                return false;
            }
        } else {
            return true;
        }
    }

    private void initializeView() {
        btnSyncSleepData = findViewById(R.id.btnSyncSleepData);
        switchWifi = findViewById(R.id.switchWifi);
        btnDeleteSleepData = findViewById(R.id.btnDeleteSleepData);
        btnDataSyncCloud = findViewById(R.id.btnDataSyncCloud);
        tvLastSyncDate = findViewById(R.id.tvLastSyncDate);
        txtLastCloudSyncDate = findViewById(R.id.txt_last_cloud_sync_date);

        rl_last_sync_cloud = findViewById(R.id.rl_last_sync_cloud);
        title_sync_with_cloud = findViewById(R.id.title_sync_with_cloud);
        descp_sync_with_cloud = findViewById(R.id.descp_sync_with_cloud);
        rl_sync_with_wifi = findViewById(R.id.rl_sync_with_wifi);

        tv_delete_data_from_this_phone_desc_without_cloud = findViewById(R.id.tv_delete_data_from_this_phone_desc_without_cloud);
        tv_delete_data_from_this_phone_desc_with_cloud = findViewById(R.id.tv_delete_data_from_this_phone_desc_with_cloud);

        // Restored here, before setClickListener attaches the change listener, so applying the
        // saved state neither toggles Wi-Fi nor rewrites the preference.
        switchWifi.setChecked(preferenceFile.getPreferenceBooleanData(context, SharedPreferenceKey.SYNC_WITH_WIFI));
    }

    private void setToolbarData() {
        toolText.setText(getString(R.string.data));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.data));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
        // The Bluetooth icon ends hidden with a placeholder image; onResume swaps in the real
        // image when connected.
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(context.getResources().getDrawable(R.drawable.dummy_bluetooth));
    }

    private void setClickListener() {
        btnDeleteSleepData.setOnClickListener(this);
        btnSyncSleepData.setOnClickListener(this);
        btnDataSyncCloud.setOnClickListener(this);
        // Turning the switch on or off also turns the device's Wi-Fi on or off, then saves the
        // choice that checkWifiState and initializeView read.
        switchWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                } else {
                    ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
                }
                preferenceFile.savePreferenceBooleanData(context, SharedPreferenceKey.SYNC_WITH_WIFI, isChecked);

            }
        });

    }

    /**
     * The reply is matched by the 0x33 echoed at index 2; byte 2 of this request stays 0.
     */
    private void Send_MSG_GetDeviceID() {
        byte[] messageOut = new byte[3];
        messageOut[0] = (byte) 0x33;
        messageOut[1] = (byte) 0x03;

        SendMessage(messageOut);
    }

    /**
     * Repeats the receiver's checks, then reads bytes 3 through 10 as one character each, so a
     * 12-byte reply yields an 8-character identifier and byte 11 is ignored; input that fails the
     * checks stores an empty identifier.
     */
    private void handleMSG_GetDeviceID(byte[] dataArray) {
        boolean isACK = false;
        if (dataArray[0] == ACK) {
            isACK = true;
        }

        byte messageNumber = dataArray[2];
        StringBuilder sb = new StringBuilder();
        if (isACK && messageNumber == 0x33 && dataArray.length == 12) {
            for (int ii = 3; ii < 11; ii++) {
                sb.append((char) dataArray[ii]);
            }
        }
        deviceSerialNumber = sb.toString();
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first so views handled by the base class still react; the switch
        // below covers only this screen's buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnDataSyncCloud:
                // Starts the cloud sync with the stored user id; progress comes back on the
                // syncWithCloudProgressStatus action.
                if (checkWifiState()) {
                    DownloadSyncService.startActionSyncWithCloud(this, preferenceFile.getPreferenceData(context, SharedPreferenceKey.USER_ID));
                }
                break;
            case R.id.btnDeleteSleepData:
                showPopUpForDeleteData();
                break;
            case R.id.btnSyncSleepData:
                Log.d("syncing", deviceSerialNumber + "--" + mBluetoothHelper.isConnected() + "--" + isDisconnected);
                // Needs both no disconnect seen since onStart and a live link; if either fails,
                // the connect prompt is shown instead of starting a download.
                if (!isDisconnected && mBluetoothHelper.isConnected()) {
                    callDashboardDataService();
                } else {
                    Alerts.showToast(context, getString(R.string.please_connect_device));
                }
                break;
        }
    }

    /**
     * Calls made while no dialog is showing do nothing, so the dismiss listener does not fire for
     * them.
     */
    private void dismissDownloadSyncInProgressDialog() {
        if (downloadSyncInProgressDialog != null && downloadSyncInProgressDialog.isShowing()) {
            downloadSyncInProgressDialog.dismiss();
            downloadSyncInProgressDialog.cancel();
        }
    }

    /**
     * Calling this while the dialog is showing just replaces the message; cancelable is cleared
     * each time so back cannot close it mid-transfer.
     */
    private void showDownloadSyncInProgressDialog(String message) {
        if (downloadSyncInProgressDialog != null) {
            downloadSyncInProgressDialog.setMessage(message);
            downloadSyncInProgressDialog.show();
            downloadSyncInProgressDialog.setCancelable(false);
        }
    }

    private void showPopUpForDeleteData() {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setMessage(getString(R.string.sure_delete_data));
        builder1.setCancelable(true);

        builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Yes calls localHelper.clearServerDataBase and blanks both sync dates; No only
                // closes the dialog.
                localHelper.clearServerDataBase();
                clearLastSyncDates();
                dialog.cancel();
            }
        });
        builder1.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Blanks the dates on screen and in preferences; onResume then shows these blank stored
     * values, since they are not null.
     */
    private void clearLastSyncDates() {
        txtLastCloudSyncDate.setText("");
        tvLastSyncDate.setText("");
        preferenceFile.saveData(context, SharedPreferenceKey.SYNC_DAY, "");
        preferenceFile.saveData(context, SharedPreferenceKey.SYNC_CLOUD_DAY, "");
    }


    private void callDashboardDataService() {
        // The login service is stopped before the request goes out and restarted by the dialog's
        // dismiss listener once the transfer ends or fails.
        stopLoginService();

        showDownloadSyncInProgressDialog(getString(R.string.loader_msg));
        // Nine bytes: 0x98 and 0x09 head the request, bytes 2 to 7 carry the resume point and byte
        // 8 stays 0.
        byte[] messageOut = new byte[9];

        Alerts.showLog("insideCall", "");
        messageOut[0] = (byte) 0x98;
        messageOut[1] = (byte) 0x09;

        // latest stored date/time for this device, all zero when nothing is stored
        GraphModel graphModel = localHelper.getLatestDateTimeByDeviceId(deviceSerialNumber);
        // The lookup key is deviceSerialNumber, so the resume point depends on the identifier
        // reply handled earlier.
        if (graphModel == null) {
            messageOut[2] = (byte) 0x00;
            messageOut[3] = (byte) 0x00;
            messageOut[4] = (byte) 0x00;
            messageOut[5] = (byte) 0x00;
            messageOut[6] = (byte) 0x00;
            messageOut[7] = (byte) 0x00;
        } else {

            byte[] bytes = graphModel.getBytesArray();
            // The six bytes are taken out of order, with stored bytes 10, 8, 9, 11, 12 and 13
            // filling request bytes 2 through 7, so getBytesArray must hold at least 14 bytes.
            messageOut[2] = bytes[10];
            messageOut[3] = bytes[8];
            messageOut[4] = bytes[9];
            messageOut[5] = bytes[11];
            messageOut[6] = bytes[12];
            messageOut[7] = bytes[13];

            Log.d("Byte_data)size", "" + bytes.length);
        }

        // The inherited download buffer is emptied before sending, so replies gathered for this
        // request start fresh.
        ClearDeviceDownloadDataList();
        SendMessage(messageOut);
        // Set only after sending; onResume reads this flag, and the dismiss listener clears it.
        mDeviceDataDownloadInProgress = true;

    }

}
