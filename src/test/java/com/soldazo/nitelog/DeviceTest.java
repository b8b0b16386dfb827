/*
 * Runs the device features end to end through the screens: scanning and connecting, checking and
 * changing the passcode, the CurrentDevice display and keys, settings, sleep start time,
 * downloading records, and frame checksums. DeviceSession supplies the device and the screen
 * moves. Tests set the device's fields before connecting to decide what it reports, and read them
 * afterwards to see what the app sent. The helpers read view text, read the latest dialog's
 * message, tap a row in a dialog list, and count database rows with SQL.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.github.mikephil.charting.charts.BarChart;
import com.soldazo.nitelog.aws_amplify.AppHelper;

import com.github.mikephil.charting.data.BarDataSet;
import com.soldazo.nitelog.dashboard.ConnectDevice;
import com.soldazo.nitelog.dashboard.CurrentDevice;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.nitelog.BluetoothLEHelper;
import com.soldazo.nitelog.host.Z1Device;
import com.soldazo.nitelog.nitelog.BluetoothLEHelper;
import com.soldazo.nitelog.sleep.SleepTime;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs, from the Dashboard's Bluetooth icon on, against the stand-in device. */
public class DeviceTest extends AppTestBase {

    private DeviceSession session;
    private Z1Device device;

    @Before
    public void deviceInRange() {
        session = new DeviceSession();
        device = session.device;
        // Saved before any screen is launched, so the app finds them when it starts.
        prefs().saveData(App.getContext(), "country", "Central European Standard Time");
        prefs().savePreferenceBooleanData(App.getContext(), "is_eu_country", true);
        prefs().saveData(App.getContext(), "welcomeCheck", "true");
        prefs().savePreferenceBooleanData(App.getContext(), SharedPreferenceKey.SYNC_DEVICE_NOW_CHECKED, true);
    }

    private Activity connect() {
        return session.connect();
    }

    private Activity currentDevice() {
        return session.currentDevice();
    }

    private Activity go(Activity from) {
        return session.go(from);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String latestAlert() {
        // android.R.id.message is the message view of the platform alert dialogs.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pick(int position) {
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so tapping
        // an unlisted position throws. The idle afterwards lets the choice take effect.
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(1500);
    }

    private static long rows(String sql, String... args) {
        SQLiteDatabase db = LocalHelper.getInstance(App.getContext()).getReadableDatabase();
        // longForQuery returns the first column of the first row, which here is the count.
        return DatabaseUtils.longForQuery(db, sql, args);
    }

    @Test
    public void scanListsTheDeviceAndATapConnects() {
        Activity passcode = connect();
        assertEquals(DevicePasscode.class, passcode.getClass());
        // The passcode screen receives the tapped device's address and name as extras.
        assertEquals(device.address, passcode.getIntent().getStringExtra("device_mac"));
        assertEquals("Z1 CPAP", passcode.getIntent().getStringExtra("device_name"));
    }

    @Test
    public void aScanWithBluetoothOffFindsNothingUntilItIsOn() {
        Activity dashboard = launchApp();
        dashboard.findViewById(R.id.iv_bluetooth).performClick();
        Activity connect = go(dashboard);
        // With Bluetooth off and always-on scanning off, a scan finds nothing. Turning Bluetooth
        // back on and scanning again fills the same list with the device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        connect.findViewById(R.id.btn_scan).performClick();
        idle(1000);
        ListView found = connect.findViewById(R.id.listBle);
        assertEquals(0, found.getAdapter().getCount());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connect.findViewById(R.id.btn_scan).performClick();
        idle(0);
        assertEquals(1, found.getAdapter().getCount());
    }

    @Test
    public void aLinkOpenedForADeviceClosesOnDisconnect() {
        Activity dashboard = launchApp();
        BluetoothLEHelper helper = BluetoothLEHelper.getInstance(App.getContext());
        // The Dashboard is passed as the CommonBluetooth callback, so this cast depends on
        // Dashboard implementing it.
        assertTrue(helper.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address), (CommonBluetooth) dashboard));
        idle(10);
        assertTrue(helper.isConnected());
        helper.disconnectBluetooth();
        idle(10);
        assertFalse(helper.isConnected());
    }

    @Test
    public void passcodeIsCheckedByTheDevice() {
        Activity passcode = connect();
        // A wrong passcode shows the invalid-passcode alert and leaves the screen open.
        DeviceSession.tryPasscode(passcode, "9999");
        assertEquals(passcode.getString(R.string.invalid_passcode), latestAlert());
        assertFalse(passcode.isFinishing());

        DeviceSession.tryPasscode(passcode, "1234");
        assertEquals(CurrentDevice.class, go(passcode).getClass());
        assertEquals("1234", prefs().getPreferenceData(App.getContext(), SharedPreferenceKey.PASSWORD_KEY));
        // The accepted passcode is saved in preferences and in one Device_info row for this
        // device's address.
        assertEquals(1, rows("select count(*) from Device_info where device_mac_address = ? and device_password = '1234'", device.address));
    }

    @Test
    public void newPasscodeIsConfirmedOnTheDevice() {
        Activity passcode = connect();
        // The forgot link switches the screen to entering and confirming a new passcode.
        passcode.findViewById(R.id.tvForgot).performClick();
        ((EditText) passcode.findViewById(R.id.et)).setText("5678");
        ((EditText) passcode.findViewById(R.id.et_confirm)).setText("5678");
        passcode.findViewById(R.id.btn_save_password).performClick();
        idle(2500);
        assertEquals(View.VISIBLE, passcode.findViewById(R.id.layout_counter).getVisibility());
        // After saving, a counter is shown reading "18".
        assertEquals("18", text(passcode, R.id.txt_reset_counter));

        // The change takes effect only after the device confirms it; then both the device and the
        // preferences hold 5678.
        device.confirmOnDevice();
        idle(1500);
        Activity current = go(passcode);
        assertEquals(CurrentDevice.class, current.getClass());
        assertEquals("5678", device.passcode);
        assertEquals("5678", prefs().getPreferenceData(App.getContext(), SharedPreferenceKey.PASSWORD_KEY));
        // On reconnecting, the CurrentDevice screen is reached with the new passcode in its
        // intent, without the test typing it.
        Activity again = reconnect(current);
        assertEquals(CurrentDevice.class, again.getClass());
        assertEquals("5678", again.getIntent().getStringExtra("password"));
    }

    /** Disconnects from CurrentDevice's Bluetooth popup, connects again, and gives the screen DevicePasscode opens. */
    private Activity reconnect(Activity current) {
        current.findViewById(R.id.iv_bluetooth).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llDisconnect).performClick();
        idle(10);
        Activity connect = go(current);
        assertEquals(ConnectDevice.class, connect.getClass());
        // Disconnecting from the popup finishes CurrentDevice and opens ConnectDevice.
        assertTrue(current.isFinishing());
        connect.findViewById(R.id.btn_scan).performClick();
        idle(0);
        ((ListView) connect.findViewById(R.id.listBle)).performItemClick(null, 0, 0);
        idle(10);
        Activity passcode = go(connect);
        // No passcode is typed here; the wait lets the passcode screen go on by itself before its
        // next screen is taken.
        idle(2000);
        return go(passcode);
    }

    @Test
    public void currentDeviceShowsTheDisplaySetsTheClockSendsKeysAndDisconnects() {
        device.running = true;
        // Sets the device clock 601 000 ms, that is 10 minutes and 1 second, behind, which makes
        // the app ask to set the date and time.
        device.clockOffsetMillis = -(10 * 60 + 1) * 1000;
        Activity current = currentDevice();
        assertEquals("10.0", text(current, R.id.tv_pressure));
        assertEquals("15 MIN", text(current, R.id.tv_ramp_time));
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_ramp).getVisibility());
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_battery).getVisibility());
        assertEquals(View.VISIBLE, current.findViewById(R.id.ivCharger).getVisibility());
        assertEquals("CPAP", text(current, R.id.tv_heading));
        assertEquals("Firmware 2.1.0.8", text(current, R.id.tvFirmware));
        assertEquals("Soldazo Z1A00042", text(current, R.id.tvDeviceName));

        assertEquals(current.getString(R.string.alert_confirm_msg_change_date_time), latestAlert());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(30000);
        // After the user confirms and the app has had time to act, the device clock is within 5
        // seconds.
        assertTrue(Math.abs(device.clockOffsetMillis) < 5000);

        current.findViewById(R.id.ivUp).performClick();
        idle(1000);
        current.findViewById(R.id.ivUp).performClick();
        current.findViewById(R.id.llPower).performClick();
        current.findViewById(R.id.ivDown).performClick();
        current.findViewById(R.id.llPower).performLongClick();
        current.findViewById(R.id.ivUp).performLongClick();
        current.findViewById(R.id.ivDown).performLongClick();
        // Holds the down key pressed, so the long click on the up key that follows produces a code
        // different from a plain long click on the up key.
        current.findViewById(R.id.ivDown).setPressed(true);
        current.findViewById(R.id.ivUp).performLongClick();
        idle(10000);
        // The eight presses above, in order, leave these eight codes on the device. Both plain
        // clicks on the up key give the same code.
        assertEquals(Arrays.asList(0x63, 0x63, 0x61, 0x65, 0x62, 0x64, 0x66, 0x67), device.keys);

        assertEquals(CurrentDevice.class, reconnect(current).getClass());
    }

    @Test
    public void settingsShowAndChangeTheDeviceSettings() {
        device.breatheMode = 1;
        device.autoStart = 1;
        Activity current = currentDevice();
        current.findViewById(R.id.rl_settings).performClick();
        Activity settings = go(current);
        idle(9000);
        Spinner breathe = settings.findViewById(R.id.z_auto);
        Switch autoStart = settings.findViewById(R.id.switchAutoStartMode);
        // The screen shows the values the device reported: breatheMode 1 selects spinner position
        // 1, and autoStart 1 sets the switch.
        assertEquals(1, breathe.getSelectedItemPosition());
        assertEquals("15", text(settings, R.id.tv_ramp_time));
        assertEquals("4.5", text(settings, R.id.tv_ramp_start_pressure));
        assertTrue(autoStart.isChecked());

        breathe.setSelection(2);
        idle(1500);
        settings.findViewById(R.id.ll_ramp_time).performClick();
        idle(100);
        pick(5);
        settings.findViewById(R.id.ll_ramp_start_pressure).performClick();
        idle(100);
        pick(10);
        autoStart.performClick();
        idle(6000);
        assertEquals(2, device.breatheMode);
        assertEquals(25, device.rampTime);
        assertEquals(50, device.rampStartPressure);
        // Picking row 5 and row 10 sets the device values to 25 and 50, and tapping the switch
        // turns autoStart from 1 to 0.
        assertEquals(0, device.autoStart);
    }

    @Test
    public void sleepStartTimeUpdatesTheUserOutsideTheEu() {
        prefs().savePreferenceBooleanData(App.getContext(), "is_eu_country", false);
        prefs().saveData(App.getContext(), SharedPreferenceKey.ID, "ann@example.com");
        prefs().saveData(App.getContext(), SharedPreferenceKey.EMAIL, "ann@example.com");
        Activity current = currentDevice();
        // Signs the user up with the pool first, so a user exists whose attributes the sleep-time
        // change can update.
        AppHelper.getPool().signUpInBackground("ann@example.com", "Secret#123", new CognitoUserAttributes(), null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
        current.findViewById(R.id.rl_settings).performClick();
        Activity settings = go(current);
        idle(9000);
        settings.findViewById(R.id.ll_sleep_start_time).performClick();
        idle(100);
        pick(2);
        assertEquals(19.0, App.getSleepStartHour(), 0.0);
        // With is_eu_country false, the chosen hour is also written to the user's custom:sleepTime
        // attribute, which is read here from the pool's preferences file.
        assertEquals("19.0", App.getContext().getSharedPreferences("CognitoStandIn.YOUR_USER_POOL_ID", 0)
                .getString("ann@example.com/attr/custom:sleepTime", ""));
    }

    @Test
    public void sleepTimeSetsTheTappedSlotsHour() {
        Activity sleep = start(new Intent(App.getContext(), SleepTime.class));
        ((RecyclerView) sleep.findViewById(R.id.rvTime)).findViewHolderForAdapterPosition(3).itemView.performClick();
        sleep.findViewById(R.id.tvOK).performClick();
        // Row 3 sets 19.3, and OK closes the screen.
        assertEquals(19.3, App.getSleepStartHour(), 0.0);
        assertTrue(sleep.isFinishing());
    }

    private Activity syncFromCurrentDevice() {
        Activity current = currentDevice();
        current.findViewById(R.id.rl_sync).performClick();
        Activity sync = go(current);
        // The download must be running as soon as the sync screen opens; the idle then gives it
        // time to finish.
        assertTrue(DownloadSyncService.DownloadOrSyncInProgress());
        idle(8000);
        return sync;
    }

    @Test
    public void syncDownloadsTheRecordsTheDashboardChartsAndDeleteClearsThem() {
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 19);
        night.set(Calendar.MINUTE, 0);
        night.set(Calendar.SECOND, 0);
        // Records a night starting at 19:00 today, with 3 passed to recordNight.
        device.recordNight(night, 3);
        Activity sync = syncFromCurrentDevice();
        assertEquals(sync.getString(R.string.alert_download_data_complete_msg), latestAlert());
        assertFalse(DownloadSyncService.DownloadOrSyncInProgress());
        // The download stores 10 rows under the device's serial.
        assertEquals(10, rows("select count(*) from Data_from_server where event_device_id = ?", device.serial));

        sync.onBackPressed();
        Activity dashboard = go(sync);
        assertEquals(Dashboard.class, dashboard.getClass());
        BarDataSet bars = (BarDataSet) ((BarChart) dashboard.findViewById(R.id.chart1)).getData().getDataSetByIndex(0);
        float sleep = 0;
        for (int i = 0; i < bars.getEntryCount(); i++) sleep += bars.getEntryForIndex(i).getY();
        // The Dashboard chart's bar values add up to 3.0, the number passed to recordNight.
        assertEquals(3.0f, sleep, 0.01f);

        sync.findViewById(R.id.btnDeleteSleepData).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming delete empties Data_from_server.
        assertEquals(0, rows("select count(*) from Data_from_server"));
    }

    @Test
    public void aDownloadEndingInANakFails() {
        device.recordNight(Calendar.getInstance(), 1);
        device.uploadResult = Z1Device.UPLOAD_FAILED;
        Activity sync = syncFromCurrentDevice();
        // When the device reports a failed upload, the failed alert is shown, the in-progress flag
        // clears, and no rows are kept.
        assertEquals(sync.getString(R.string.failed), latestAlert());
        assertFalse(DownloadSyncService.DownloadOrSyncInProgress());
        assertEquals(0, rows("select count(*) from Data_from_server"));
    }

    @Test
    public void aDownloadGoesOnWhenTheLinkDroppedAndTheDeviceWasConnectedAgain() throws Exception {
        Activity sync = syncFromCurrentDevice();
        // Reads the helper's private mBluetoothGatt so that its shadow can report the link
        // dropping.
        Field link = BluetoothLEHelper.class.getDeclaredField("mBluetoothGatt");
        link.setAccessible(true);
        shadowOf((BluetoothGatt) link.get(BluetoothLEHelper.getInstance(App.getContext()))).notifyDisconnection(device.address);
        idle(10);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(sync);
        system.callActivityOnStop(sync);
        // The sync screen is paused and stopped while currentDevice reconnects, then restarted and
        // resumed as it would be on return.
        currentDevice();
        system.callActivityOnRestart(sync);
        system.callActivityOnStart(sync);
        system.callActivityOnResume(sync);
        sync.findViewById(R.id.btnSyncSleepData).performClick();
        // Tapping sync after reconnecting starts a download again.
        assertTrue(DownloadSyncService.DownloadOrSyncInProgress());
    }

    @Test
    public void framesCarryAChecksumAndShortOrBadFramesAreDropped() {
        Activity current = currentDevice();
        for (byte[] frame : device.received) {
            int sum = 0;
            for (byte b : frame) sum += b;
            // Every frame the app sent adds up to 0 modulo 256.
            assertEquals(Arrays.toString(frame), 0, sum & 0xFF);
        }
        // This frame adds up to 6 + 8 + 55 + 36 + 0 = 105, not 0 modulo 256. The next adds up to
        // 21 + 3 + 232 = 256, which is 0 modulo 256, but it is only three bytes long. Both must be
        // ignored.
        device.notifyFrame(new byte[]{0x06, 0x08, 0x37, 9, 9, 9, 9, 0});
        device.notifyFrame(new byte[]{0x15, 0x03, (byte) 0xE8});
        idle(10);
        // The firmware text is unchanged, so neither frame was applied.
        assertEquals("Firmware 2.1.0.8", text(current, R.id.tvFirmware));
    }
}
