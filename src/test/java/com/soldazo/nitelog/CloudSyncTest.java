/*
 * Runs cloud sync against a local HTTP server. Each test starts a CloudServer and points the app's
 * base URL preference at it. It then reaches SyncData through CurrentDevice, whose session device
 * supplies records, taps the cloud button, and runs the DownloadSyncService that the tap starts.
 * Results are checked in three places: the records the server returns for the user, the rows in
 * the local database, and the final alert's text. Records from another phone are put on the server
 * directly with a Retrofit client, and the server is stopped after every test.
 */
package com.soldazo.nitelog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.google.gson.Gson;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.host.CloudServer;
import com.soldazo.nitelog.login_signup.SignUpConfirm;
import com.soldazo.nitelog.model.DataSyncModel;
import com.soldazo.nitelog.sync.SyncData;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.RetrofitService;
import com.soldazo.nitelog.utils.SharedPreferenceKey;
import com.soldazo.nitelog.utils.Z1Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud sync from SyncData (opened with the intent CurrentDevice uses) through the replacement
 * server, and SignUpConfirm's request to it.
 */
public class CloudSyncTest extends AppTestBase {

    /**
     * Saved as both user preferences and sent in every server query, so records uploaded here
     * belong to the logged-in user.
     */
    private static final String USER = "user-7";
    private static final String DEVICE = "Z1000042";

    private CloudServer server;
    private DeviceSession session;

    @Before
    public void startServer() throws Exception {
        // A fresh session for every test; its device's records are what SyncData downloads.
        session = new DeviceSession();
        server = CloudServer.start();
        // commit writes synchronously, so the base URL is stored before any screen reads it. The
        // key comes from retrofit.RetrofitService, not from the imported utils.RetrofitService.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(com.soldazo.nitelog.utils.retrofit.RetrofitService.BASE_URL_KEY, server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void recordsDownloadedFromTheDeviceReachTheServer() throws Exception {
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 19);
        night.set(Calendar.MINUTE, 0);
        // A night starting at 19:00 today is recorded on the device.
        session.device.recordNight(night, 2);
        SyncData screen = openSyncData();
        // Whatever SyncData downloaded from the device is the expected upload.
        List<GraphModel> downloaded = LocalHelper.getInstance(App.getContext()).getGraphData();
        assertFalse(downloaded.isEmpty());
        assertEquals(App.getContext().getString(R.string.alert_sync_cloud_complete_msg), syncWithCloud(screen));

        List<String> onServer = new ArrayList<>();
        for (DataSyncModel record : serverRecords()) {
            // Each record is compared as serial, timestamp in ms and raw bytes in Base64 without
            // line breaks. Order must match as well.
            onServer.add(record.getDeviceId() + " " + record.getDateTime() + " " + record.getReceivedData());
        }
        List<String> expected = new ArrayList<>();
        for (GraphModel record : downloaded) {
            expected.add(session.device.serial + " " + record.getEventDateTimestampMs() + " " + android.util.Base64.encodeToString(record.getBytesArray(), android.util.Base64.NO_WRAP));
        }
        assertEquals(expected, onServer);
        // A successful sync stores its day and shows the same text on screen.
        String syncDay = prefs().getPreferenceData(screen, SharedPreferenceKey.SYNC_CLOUD_DAY);
        assertNotEquals("", syncDay);
        assertEquals(syncDay, ((TextView) screen.findViewById(R.id.txt_last_cloud_sync_date)).getText().toString());
        // The in-progress flag must be cleared once the sync has ended.
        assertFalse(DownloadSyncService.DownloadOrSyncInProgress());
    }

    @Test
    public void recordsFromAnotherPhoneReachSqliteAndTheDashboardOnce() throws Exception {
        // Three records go to the server and two of them are also put in SQLite. The sync must add
        // only the third, giving three rows, not five.
        LinkedList<GraphModel> all = sleepRecords(0, 1, 2);
        upload(all);
        LocalHelper.getInstance(App.getContext()).storeGraphData(new LinkedList<>(all.subList(0, 2)), DEVICE);

        SyncData screen = openSyncData();
        assertEquals(App.getContext().getString(R.string.alert_sync_cloud_complete_msg), syncWithCloud(screen));

        assertEquals(3, LocalHelper.getInstance(App.getContext()).getGraphData(DEVICE, 0).size());
        screen.onBackPressed();
        // Back from SyncData opens the Dashboard. Three one-hour records give 3.0, so no record is
        // counted twice.
        Activity dashboard = next(screen);
        assertEquals("3.0", ((TextView) dashboard.findViewById(R.id.tvSleepData)).getText().toString());
    }

    @Test
    public void aSecondSyncUploadsNothingNew() throws Exception {
        // One record is only on the server and two are only local. After the first sync both sides
        // hold three, so the second sync finds nothing to send.
        upload(sleepRecords(0));
        LocalHelper.getInstance(App.getContext()).storeGraphData(sleepRecords(1, 2), DEVICE);

        SyncData screen = openSyncData();
        syncWithCloud(screen);
        assertEquals(App.getContext().getString(R.string.alert_sync_cloud_complete_msg), syncWithCloud(screen));

        // One POST comes from upload and one from the first sync; the second sync sends none.
        assertEquals(2, Collections.frequency(server.requests(), "POST /syncCloudData"));
        assertEquals(3, serverRecords().size());
        assertEquals(3, LocalHelper.getInstance(App.getContext()).getGraphData().size());
    }

    @Test
    public void aFailedServerEndsWithTheErrorAlert() throws Exception {
        LocalHelper.getInstance(App.getContext()).storeGraphData(sleepRecords(0), DEVICE);
        // Stopped before the screen opens, so the service's requests cannot connect.
        server.stop();

        SyncData screen = openSyncData();
        assertEquals(App.getContext().getString(R.string.alert_sync_cloud_error_msg), syncWithCloud(screen));
        // No sync day is stored after a failed sync.
        assertEquals(null, prefs().getPreferenceData(screen, SharedPreferenceKey.SYNC_CLOUD_DAY));
        assertFalse(DownloadSyncService.DownloadOrSyncInProgress());
    }

    @Test
    public void syncOverWifiOnlyIsRefusedWithoutWifi() {
        prefs().savePreferenceBooleanData(App.getContext(), SharedPreferenceKey.SYNC_WITH_WIFI, true);
        ((WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        SyncData screen = openSyncData();
        screen.findViewById(R.id.btnDataSyncCloud).performClick();
        idle(0);

        // Only the wifi alert appears. Every service the tap started is drained, and none may be
        // DownloadSyncService.
        assertEquals(App.getContext().getString(R.string.msg_switch_wifi_on), alertMessage());
        Intent started;
        while ((started = shadowOf(screen).getNextStartedService()) != null) {
            assertNotEquals(DownloadSyncService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void signUpConfirmationReachesTheServer() {
        storeNonEuInstall();
        launchApp();
        // Registers a user named ann directly through the app's user pool, so the confirmation
        // screen below has a pending sign-up and a logged code.
        AppHelper.getPool().signUpInBackground("ann", "Secret#123", new CognitoUserAttributes(), null, new SignUpHandler() {
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
            }

            public void onFailure(Exception exception) {
            }
        });
        // Opened with the extras that SignUpConfirm reads when it is reached from sign-up.
        Activity confirm = start(new Intent(App.getContext(), SignUpConfirm.class)
                .putExtra("source", "signup").putExtra("name", "ann").putExtra("destination", "ann").putExtra("deliveryMed", "EMAIL"));
        ((EditText) confirm.findViewById(R.id.editTextConfirmCode)).setText(deliveredCode("ann"));
        confirm.findViewById(R.id.confirm_button).performClick();
        idle(0);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The request is expected after the neutral button is tapped. The loop allows 200 rounds
        // of at least 40 ms real time each, about 8 s, for a GET of the root path.
        for (int wait = 0; !server.requests().contains("GET /"); wait++) {
            if (wait == 200) fail("no request reached the server: " + server.requests());
            pause();
        }
    }

    /** Logged in outside the EU, with the device in range: SyncData opened from CurrentDevice's sync tile downloads the device's records. */
    private SyncData openSyncData() {
        storeNonEuInstall();
        prefs().saveData(App.getContext(), SharedPreferenceKey.ID, USER);
        prefs().saveData(App.getContext(), SharedPreferenceKey.USER_ID, USER);
        // Device sync is switched on so that opening SyncData downloads from the device.
        prefs().savePreferenceBooleanData(App.getContext(), SharedPreferenceKey.SYNC_DEVICE_NOW_CHECKED, true);
        Activity current = session.currentDevice();
        current.findViewById(R.id.rl_sync).performClick();
        Activity sync = session.go(current);
        // Gives the device download eight seconds of main-looper time.
        idle(8000);
        return (SyncData) sync;
    }

    /** Taps "sync with cloud", runs the service the tap starts, and returns the final alert's text. */
    private static String syncWithCloud(SyncData screen) {
        screen.findViewById(R.id.btnDataSyncCloud).performClick();
        Intent service;
        // Other services started by the tap are passed over until the sync service's intent is
        // found.
        do {
            service = shadowOf(screen).getNextStartedService();
        } while (!DownloadSyncService.class.getName().equals(service.getComponent().getClassName()));
        // Kept so that the wait below can tell a new alert from the dialog already showing.
        Dialog before = ShadowDialog.getLatestDialog();
        // Creates the service and delivers one start command, as the system would after
        // startService.
        Robolectric.buildService(DownloadSyncService.class, service).create().startCommand(0, 1);
        // Ends only when a new dialog that is an AlertDialog shows. Each round runs the looper and
        // sleeps real time, so results from other threads can arrive.
        for (int wait = 0; ShadowDialog.getLatestDialog() == before || !(ShadowDialog.getLatestDialog() instanceof AlertDialog); wait++) {
            if (wait == 200) fail("the sync did not end");
            pause();
        }
        return alertMessage();
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pause() {
        idle(10);
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sleep-usage records of tonight, one an hour from 20:10, each 60 minutes long, as the device stores them. */
    private static LinkedList<GraphModel> sleepRecords(int... hoursAfterStart) {
        // Worked example: hoursAfterStart 1 gives 21:10 today. Hours of 4 or more roll into the
        // next day because Calendar is lenient, and the date bytes follow the rolled date.
        LinkedList<GraphModel> records = new LinkedList<>();
        for (int hour : hoursAfterStart) {
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, 20 + hour);
            time.set(Calendar.MINUTE, 10);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // Byte 0 is the event type. From index 8 come the 1-based month, the day, the year
            // minus 2000, the hour, and minute 10.
            byte[] record = {(byte) Z1Constant.STAT_USAGE_BREATH, 0, 10, 10, 10, 10, 10, 10,
                    (byte) (time.get(Calendar.MONTH) + 1), (byte) time.get(Calendar.DAY_OF_MONTH), (byte) (time.get(Calendar.YEAR) - 2000),
                    (byte) time.get(Calendar.HOUR_OF_DAY), 10, 0, 0, 0};
            // The event type is passed again as its own argument, taken from byte 0.
            records.add(new GraphModel(record, record[0], time.getTimeInMillis(), DEVICE));
        }
        return records;
    }

    private RetrofitService serverApi() {
        // Built without a converter factory, so calls carry raw bodies. It talks to the server
        // directly rather than through the app.
        return new Retrofit.Builder().baseUrl(server.baseUrl()).build().create(RetrofitService.class);
    }

    /** Puts records on the server as another phone of the user does. */
    private void upload(List<GraphModel> records) throws Exception {
        List<DataSyncModel> wire = new ArrayList<>();
        for (GraphModel record : records) {
            // Each record goes as Base64 bytes without line breaks, its timestamp and event type
            // as decimal strings, an empty string, and DEVICE.
            wire.add(new DataSyncModel(android.util.Base64.encodeToString(record.getBytesArray(), android.util.Base64.NO_WRAP),
                    String.valueOf(record.getEventDateTimestampMs()), String.valueOf(record.getEventType()), "", DEVICE));
        }
        // The whole list is sent as one JSON string for USER; a reply that is not successful fails
        // the test.
        assertTrue(serverApi().syncCloudData("syncCloudData", new Gson().toJson(wire), USER).execute().isSuccessful());
    }

    private List<DataSyncModel> serverRecords() throws Exception {
        // The response body is parsed as a JSON array of DataSyncModel.
        return Arrays.asList(new Gson().fromJson(serverApi().getDataFromServer("getDataFromServer", USER).execute().body().string(), DataSyncModel[].class));
    }
}
