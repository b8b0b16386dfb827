/*
 * A base activity for the app's screens. setContentView nests each screen's layout in a drawer
 * frame and wires up the toolbar, navigation, share sheet and scan list. As the BluetoothLEHelper
 * callback, it fills the scan list from scan results and connects to a tapped device. When the
 * device's service is found it opens the passcode screen; on disconnect it stops the background
 * services and fails any running download. Outgoing frames get a checksum and go one at a time
 * through a static BleMessageQueue. Incoming notifications are copied, checked and routed by
 * message number on the main thread, and download records gather in a static list until a closing
 * NAK. The static state is shared by every screen instance.
 */
package com.soldazo.nitelog.utils;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldazo.nitelog.AboutUs;
import com.soldazo.nitelog.ComplianceReport;
import com.soldazo.nitelog.DevicePasscode;
import com.soldazo.nitelog.DownloadSyncService;
import com.soldazo.nitelog.Profile;
import com.soldazo.nitelog.Profile_EU;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.backgroundservices.LCDService;
import com.soldazo.nitelog.backgroundservices.LoginService;
import com.soldazo.nitelog.backgroundservices.SettingsService;
import com.soldazo.nitelog.basic.Help;
import com.soldazo.nitelog.dashboard.ConnectDevice;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.dashboard.PairedDevices;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.nitelog.BleHelperCallback;
import com.soldazo.nitelog.nitelog.BleMessageQueue;
import com.soldazo.nitelog.nitelog.BluetoothLEHelper;
import com.soldazo.nitelog.operatingmode.OperatingMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Base screen: wraps each screen's layout in the drawer, the toolbar and the device scan list, drives
 * the device through BluetoothLEHelper, and hands each device reply by local broadcast to the
 * receivers that wait for it.
 */
public class CommonBluetooth extends AppCompatActivity implements BleHelperCallback, View.OnClickListener {

    private static final String TAG = "CommonBluetooth";

    /**
     * Broadcast on connect and disconnect, with bleStatus set to bleStatusConnect or
     * bleStatusDisconnect.
     */
    public static final String bleStatusBroadcastIntent = "com.soldazo.nitelog.bleStatusBroadcast";
    public static final String bleStatus = "bleStatus";
    public static final int bleStatusDisconnect = 0;
    public static final int bleStatusConnect = 1;
    /**
     * Sent with a result of true when a download completes; a failed download is reported on
     * downloadProgressAction instead.
     */
    public static final String deviceDownloadBroadcastAction = "com.soldazo.nitelog.deviceDownloadBroadcast";
    public static final String deviceDownloadBroadcastActionResult = "deviceDownloadResult";
    static final String downloadProgressAction = "com.soldazo.nitelog.action.downloadFromDeviceProgressStatus";

    /**
     * ACK and NAK are the first byte of a reply; MSG_DOWNLOAD is the message number of download
     * records.
     */
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    static final int MSG_DOWNLOAD = 0x98;

    /**
     * Cleared on disconnect; each downloaded record is tagged with it and stored under it.
     */
    public static String deviceSerialNumber = "";

    /**
     * waitingFrames holds the frames that are queued but not yet written, and is used only for the
     * duplicate-poll check in SendMessage.
     */
    private static BleMessageQueue messageQueue;
    private static final ArrayList<byte[]> waitingFrames = new ArrayList<>();
    private static final LinkedList<GraphModel> deviceDownloadDataList = new LinkedList<>();
    /**
     * BLE callbacks are posted here so that lists, adapters and static state are touched only on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TextView toolText, headerText;
    public ImageView ivMenuStart, ivMainIcon, ivBluetooth, ivShare;
    public View btn_scan, listBle, ivCrossPassword;
    public View ll_send_sheetView, ll_print_sheetView, ll_cancel_sheetView;
    public DrawerLayout drawer, testDrawer;
    public Dialog mBottomDialogNotificationAction;
    public AlertDialog alertDialog;
    public BluetoothLEHelper mBluetoothHelper;
    public PreferenceFile preferenceFile;
    public boolean mDeviceDataDownloadInProgress = false;
    public boolean hasCurrentDeviceActivityStartedAndPasswordGood = false;

    private final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    private ArrayAdapter<String> foundDevicesAdapter;
    private TextView navUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceFile = PreferenceFile.getInstance();
        mBluetoothHelper = BluetoothLEHelper.getInstance(getApplicationContext());
        // Only when this base class itself is launched; subclasses call setContentView with their
        // own layouts.
        if (getClass() == CommonBluetooth.class) {
            setContentView(R.layout.activity_dummy);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent because the drawer becomes the window's root view.
        drawer = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_common_bluetooth, null);
        testDrawer = drawer;
        FrameLayout frame = drawer.findViewById(R.id.content_frame);
        // Attaching to content_frame puts the screen's own layout inside the drawer.
        getLayoutInflater().inflate(layoutResID, frame, true);
        super.setContentView(drawer);

        toolText = findViewById(R.id.toolText);
        headerText = findViewById(R.id.headerText);
        ivMenuStart = findViewById(R.id.ivMenuStart);
        ivMainIcon = findViewById(R.id.ivMainIcon);
        ivBluetooth = findViewById(R.id.iv_bluetooth);
        ivShare = findViewById(R.id.ivShare);
        ivCrossPassword = findViewById(R.id.iv_cross_password);
        btn_scan = findViewById(R.id.btn_scan);
        listBle = findViewById(R.id.listBle);
        navUsername = findViewById(R.id.nav_username);

        // foundDevices and the adapter are filled together in the same order, so a list position
        // indexes both.
        foundDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) listBle).setAdapter(foundDevicesAdapter);
        ((ListView) listBle).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connectToDevice(foundDevices.get(position));
            }
        });

        mBottomDialogNotificationAction = new Dialog(this);
        mBottomDialogNotificationAction.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBottomDialogNotificationAction.setContentView(R.layout.share_bottom_sheet);
        Window sheetWindow = mBottomDialogNotificationAction.getWindow();
        if (sheetWindow != null) {
            sheetWindow.setGravity(Gravity.BOTTOM);
            sheetWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ll_send_sheetView = mBottomDialogNotificationAction.findViewById(R.id.ll_send_sheetView);
        ll_print_sheetView = mBottomDialogNotificationAction.findViewById(R.id.ll_print_sheetView);
        ll_cancel_sheetView = mBottomDialogNotificationAction.findViewById(R.id.ll_cancel_sheetView);

        int[] clickable = {R.id.ivMenuStart, R.id.ivShare, R.id.btn_scan, R.id.nav_dashboard, R.id.nav_compliance_report,
                R.id.nav_profile, R.id.nav_paired_devices, R.id.nav_operating_mode, R.id.nav_help, R.id.nav_about_us, R.id.nav_privacy};
        // Every id in this array must be found in the inflated drawer and layout, because a
        // missing view makes findViewById return null.
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        setUsername();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivMenuStart) {
            if (drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawer(Gravity.START);
            else drawer.openDrawer(Gravity.START);
        } else if (id == R.id.ivShare) {
            mBottomDialogNotificationAction.show();
        } else if (id == R.id.btn_scan) {
            startScan();
        } else if (id == R.id.nav_dashboard) {
            openFromDrawer(new Intent(this, Dashboard.class));
        } else if (id == R.id.nav_compliance_report) {
            openFromDrawer(new Intent(this, ComplianceReport.class));
        } else if (id == R.id.nav_profile) {
            // The profile screen depends on the App.IS_EUROPE_COUNTRY flag.
            openFromDrawer(new Intent(this, App.IS_EUROPE_COUNTRY ? Profile_EU.class : Profile.class));
        } else if (id == R.id.nav_paired_devices) {
            openFromDrawer(new Intent(this, PairedDevices.class));
        } else if (id == R.id.nav_operating_mode) {
            openFromDrawer(new Intent(this, OperatingMode.class));
        } else if (id == R.id.nav_help) {
            openFromDrawer(new Intent(this, Help.class));
        } else if (id == R.id.nav_about_us) {
            openFromDrawer(new Intent(this, AboutUs.class).putExtra("help", "help"));
        } else if (id == R.id.nav_privacy) {
            openFromDrawer(new Intent(this, AboutUs.class).putExtra("privacy", "privacy"));
        }
    }

    private void openFromDrawer(Intent intent) {
        // The drawer is closed first, so it is already shut when the user comes back to this
        // screen.
        drawer.closeDrawer(Gravity.START);
        startActivity(intent);
    }

    public void setUsername() {
        if (navUsername == null) return;
        String first = preferenceFile.getPreferenceData(this, SharedPreferenceKey.FIRST_NAME);
        String last = preferenceFile.getPreferenceData(this, SharedPreferenceKey.LAST_NAME);
        // A missing name part counts as empty and the result is trimmed; if both parts are empty,
        // the app name is shown.
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        navUsername.setText(name.isEmpty() ? getString(R.string.app_name) : name);
    }

    public void clearDashboardData() {
        LocalHelper.getInstance(this).clearServerDataBase();
    }

    // ----------------------------------- services -----------------------------------

    public void startLCDService() {
        startService(new Intent(this, LCDService.class));
    }

    public void stopLCDService() {
        stopService(new Intent(this, LCDService.class));
    }

    public void startLoginService() {
        startService(new Intent(this, LoginService.class));
    }

    public void stopLoginService() {
        stopService(new Intent(this, LoginService.class));
    }

    public void startSettingsService(boolean queryForAutoStartStatus) {
        startService(new Intent(this, SettingsService.class).putExtra(SettingsService.QueryForAutoStartStatusTag, queryForAutoStartStatus));
    }

    public void stopSettingsService() {
        stopService(new Intent(this, SettingsService.class));
    }

    public void startConnectDeviceActivity() {
        startActivity(new Intent(this, ConnectDevice.class));
    }

    /**
     * The three device services are stopped before the link is dropped.
     */
    public void disconnectBluetooth() {
        stopLCDService();
        stopLoginService();
        stopSettingsService();
        mBluetoothHelper.disconnectBluetooth();
    }

    // ----------------------------------- scan and connect -----------------------------------

    private void startScan() {
        // Scanning needs fine location. Without it, the permission is requested with code 0, and
        // onRequestPermissionsResult starts the scan once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return;
        }
        // Earlier results are cleared, so the list shows only this scan's devices.
        foundDevices.clear();
        foundDevicesAdapter.clear();
        mBluetoothHelper.scanLeDevice(true, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from a cancelled request, starts no scan.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    private void connectToDevice(BluetoothDevice device) {
        // The scan is stopped before connecting.
        mBluetoothHelper.scanLeDevice(false, this);
        mBluetoothHelper.connect(device.getAddress(), this);
    }

    @Override
    public void onBleScanResult(final BluetoothDevice result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                foundDevices.add(result);
                // A two-line entry: the name, or the address when there is no name, followed by
                // the address.
                foundDevicesAdapter.add((result.getName() == null ? result.getAddress() : result.getName()) + "\n" + result.getAddress());
            }
        });
    }

    @Override
    public void onBleScanBatchResults(ArrayList<BluetoothDevice> results) {
    }

    @Override
    public void onBleScanStarted() {
    }

    @Override
    public void onBleScanStopped() {
    }

    @Override
    public void onBleScanFailed(int errorCode) {
        Alerts.showLog(TAG, "scan failed " + errorCode);
    }

    @Override
    public void onBleConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // On disconnect, the serial number is reset, queued frames and their pending
                // copies are dropped, any running download is failed and the three services are
                // stopped.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    deviceSerialNumber = "";
                    if (messageQueue != null) {
                        messageQueue.clear();
                    }
                    waitingFrames.clear();
                    if (DownloadSyncService.isDeviceDownloadInProgress()) {
                        deviceDownloadFinishedWithError(getApplicationContext());
                    }
                    stopLCDService();
                    stopLoginService();
                    stopSettingsService();
                }
                // The intermediate connecting and disconnecting states are not broadcast.
                if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Intent status = new Intent(bleStatusBroadcastIntent)
                            .putExtra(bleStatus, newState == BluetoothProfile.STATE_CONNECTED ? bleStatusConnect : bleStatusDisconnect);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(status);
                }
            }
        });
    }

    @Override
    public void onBleServiceDiscovered(final BluetoothGatt gatt, int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the expected service is present, notifications are enabled and the passcode
                // screen opens with the device's address and name; otherwise the link is dropped.
                if (mBluetoothHelper.findService(gatt.getServices())) {
                    mBluetoothHelper.turnOnNotification();
                    BluetoothDevice device = gatt.getDevice();
                    startActivity(new Intent(CommonBluetooth.this, DevicePasscode.class)
                            .putExtra("device_mac", device.getAddress())
                            .putExtra("device_name", device.getName() == null ? device.getAddress() : device.getName()));
                } else {
                    mBluetoothHelper.disconnectBluetooth();
                }
            }
        });
    }

    @Override
    public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is copied on the callback thread before posting, so a later notification
        // cannot change the bytes before the main thread routes them.
        final byte[] frame = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                routeDeviceReply(getApplicationContext(), frame);
            }
        });
    }

    @Override
    public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    // ----------------------------------- frames -----------------------------------

    /**
     * Sends a frame {message number, total length, payload..., checksum}: the last byte is set so
     * that all bytes sum to 0 modulo 256. Frames go out one at a time through the message queue;
     * a display or login poll (0x60, 0x68, 0x6C) equal to one still waiting there is not queued
     * again, so the polls cannot pile up behind the queue's pace, while every other frame, such as
     * each key press, is sent. An empty array sends nothing.
     */
    public static void SendMessage(byte[] message) {
        // Null or empty input sends nothing.
        if (message == null || message.length == 0) {
            return;
        }
        final byte[] frame = message.clone();
        // The last byte is overwritten on a copy, so the caller's array stays unchanged. For
        // example, {0x60, 0x03, 0x00} sums to 0x63 over its first two bytes, so the checksum is
        // 0x9D, and 0x60 + 0x03 + 0x9D = 0x100, which is 0 modulo 256.
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        // The queue is created lazily, and the pending list is emptied at the same moment so the
        // two stay in step.
        if (messageQueue == null) {
            messageQueue = new BleMessageQueue();
            waitingFrames.clear();
        }
        for (byte[] waiting : waitingFrames) {
            // Arrays.equals compares contents, checksum included, so only an identical poll is
            // skipped.
            if ((frame[0] == 0x60 || frame[0] == 0x68 || frame[0] == 0x6C) && Arrays.equals(waiting, frame)) {
                return;
            }
        }
        waitingFrames.add(frame);
        messageQueue.add(new Runnable() {
            @Override
            public void run() {
                // ArrayList.remove uses equals, which for arrays is identity, so it removes this
                // exact frame and not an equal copy queued later.
                waitingFrames.remove(frame);
                BluetoothLEHelper.getInstance(App.getContext()).write(frame);
            }
        });
    }

    /**
     * Summing signed bytes gives the same low eight bits as summing them unsigned, and the cast of
     * the negated sum keeps those eight bits.
     */
    static byte checksum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i];
        }
        return (byte) -sum;
    }

    /**
     * Called to begin a download: it empties the collected records and sets the download flag.
     */
    public static void ClearDeviceDownloadDataList() {
        deviceDownloadDataList.clear();
        DownloadSyncService.setDeviceDownloadInProgress(true);
    }

    /**
     * Hands one device reply to the receivers that wait for it. An ACK carries the number of the
     * message it answers in byte 2, a NAK and a frame the device starts itself in byte 3. Frames
     * shorter than four bytes or with a wrong checksum are dropped.
     */
    static void routeDeviceReply(Context context, byte[] frame) {
        // Summing every byte, the checksum included, gives 0 for a valid frame.
        if (frame == null || frame.length < 4 || checksum(frame, frame.length) != 0) {
            Alerts.showLog(TAG, "dropped frame " + Arrays.toString(frame));
            return;
        }
        // Masking with 0xFF makes a byte such as 0x98 compare as 152 rather than a negative
        // number.
        int messageNumber = (frame[0] == ACK ? frame[2] : frame[3]) & 0xFF;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        switch (messageNumber) {
            case 0x69:
            case 0x6A:
            case 0x6C:
                broadcasts.sendBroadcast(new Intent("password").putExtra("passwordMsgBytes", frame));
                break;
            case 0x33:
                broadcasts.sendBroadcast(new Intent("events").putExtra("events", frame));
                // an ID reply also goes to the display screen
            case 0x60:
            case 0x68:
            case 0x37:
            case 0x3F:
            case 0x22:
                broadcasts.sendBroadcast(new Intent("lcdInfoBroadcastIntent").putExtra("lcdInfoBroadcastData", frame));
                break;
            case MSG_DOWNLOAD:
                handleDownloadFrame(context, frame);
                break;
            default:
                // Message numbers 0x71 to 0x7D, 0xCB and 0xCC go to the settings receiver; any
                // other number is ignored.
                if ((messageNumber >= 0x71 && messageNumber <= 0x7D) || messageNumber == 0xCB || messageNumber == 0xCC) {
                    broadcasts.sendBroadcast(new Intent("settingsIntentAction").putExtra("settingsIntentData", frame));
                }
        }
    }

    /**
     * A download answers with one ACK per stored record, {0x06, length, 0x98, record..., checksum},
     * and ends with a NAK carrying MSG_UploadCompleted (or MSG_UploadFailed).
     */
    private static void handleDownloadFrame(Context context, byte[] frame) {
        // The length limit covers three header bytes and the checksum around at least 14 record
        // bytes, since recordTime reads up to record index 13. A shorter ACK is ignored.
        if (frame[0] == ACK && frame.length >= 4 + 14) {
            byte[] record = Arrays.copyOfRange(frame, 3, frame.length - 1);
            // Record byte 0 is passed as the event type, widened as a signed byte.
            deviceDownloadDataList.add(new GraphModel(record, record[0], recordTime(record), deviceSerialNumber));
            // The percent is the record count capped at 99, so 100 is left for the end of the
            // download.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(downloadProgressAction)
                    .putExtra(DownloadSyncService.EXTRA_PERCENT_COMPLETED, Math.min(99, deviceDownloadDataList.size())));
        } else if (frame[0] == NAK && frame[2] == MessageReturnCodes.MSG_UploadCompletedInProgress) {
            // A copy is stored, so clearing the list right afterwards does not affect what is
            // saved.
            LocalHelper.getInstance(context).storeGraphData(new LinkedList<>(deviceDownloadDataList), deviceSerialNumber);
            deviceDownloadDataList.clear();
            PreferenceFile.getInstance().saveData(context, SharedPreferenceKey.SYNC_DAY,
                    new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault()).format(new Date()));
            DownloadSyncService.setDeviceDownloadInProgress(false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(deviceDownloadBroadcastAction)
                    .putExtra(deviceDownloadBroadcastActionResult, true));
        } else if (frame[0] == NAK && frame[2] == MessageReturnCodes.MSG_UploadFailedInProgress) {
            deviceDownloadFinishedWithError(context);
        }
    }

    /**
     * Also called on disconnect; it reports 100 percent with a final status of false.
     */
    private static void deviceDownloadFinishedWithError(Context context) {
        deviceDownloadDataList.clear();
        DownloadSyncService.setDeviceDownloadInProgress(false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(downloadProgressAction)
                .putExtra(DownloadSyncService.EXTRA_PERCENT_COMPLETED, 100).putExtra(DownloadSyncService.EXTRA_FINAL_STATUS, false));
    }

    /**
     * The time of a stored record: bytes 8 to 13 are month, day, year - 2000, hour, minute and
     * second, in the phone's time zone.
     */
    static long recordTime(byte[] record) {
        Calendar calendar = Calendar.getInstance();
        // clear() empties every field, so milliseconds and any earlier values start at zero.
        calendar.clear();
        // The device month is 1-based and Calendar's is 0-based, hence the minus one. The year
        // byte is read unsigned before adding 2000; the other bytes are used as signed bytes.
        calendar.set(2000 + Alerts.interpretByteAsUnsigned(record[10]), record[8] - 1, record[9], record[11], record[12], record[13]);
        return calendar.getTimeInMillis();
    }
}
