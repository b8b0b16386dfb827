/*
 * Runs a cloud sync on the IntentService worker thread and keeps two static flags that other code
 * reads to learn whether a device download or a cloud sync is running. startActionSyncWithCloud
 * sets the sync flag and queues the intent. onHandleIntent then runs syncWithCloud, saves the
 * finish time on success, clears the flag and sends a final progress broadcast. syncWithCloud
 * needs its steps in order: first it fetches each device's newest server time, then it uploads the
 * newer local records, then it downloads each of those devices' server records and stores the ones
 * the phone lacks.
 */
package com.soldazo.nitelog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.model.DataSyncModel;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.RetrofitService;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Keeps the state of a record download from the device, and syncs the local records with the
 * cloud server for a user: the records of each device newer than the server's newest go up, the
 * server's records the phone lacks come down. Records travel as a JSON array of DataSyncModel,
 * the record bytes in Base64.
 */
public class DownloadSyncService extends IntentService {

    /**
     * The action and user id extra of the intent built by startActionSyncWithCloud; onHandleIntent
     * ignores intents with any other action.
     */
    private static final String ACTION_SYNC_WITH_CLOUD = "com.soldazo.nitelog.action.syncWithCloud";
    private static final String EXTRA_USER_ID = "com.soldazo.nitelog.extra.userId";
    /**
     * Every progress broadcast carries both extras. The final status is true only on the closing
     * 100 broadcast after a successful sync; the 0, 30 and 60 broadcasts always carry false.
     */
    private static final String ACTION_SYNC_WITH_CLOUD_PROGRESS = "com.soldazo.nitelog.action.syncWithCloudProgressStatus";
    public static final String EXTRA_PERCENT_COMPLETED = "com.soldazo.nitelog.extra.downloadSyncPercentCompleted";
    public static final String EXTRA_FINAL_STATUS = "com.soldazo.nitelog.extra.downloadSyncFinalStatus";

    /**
     * Path names passed as the first argument of the matching API calls in syncWithCloud.
     */
    private static final String PATH_SYNC_CLOUD_DATA = "syncCloudData";
    private static final String PATH_DATA_FROM_SERVER = "getDataFromServer";
    private static final String PATH_RECENT_DATE_RECORDS = "getRecentDateRecords";

    /**
     * Volatile because these are written and read from different threads: callers, the main-thread
     * BLE code and this service's worker thread.
     */
    private static volatile boolean deviceDownloadInProgress = false;
    private static volatile boolean cloudSyncInProgress = false;

    private final Gson gson = new Gson();

    public DownloadSyncService() {
        super("DownloadSyncService");
    }

    /**
     * True while either a device download or a cloud sync is running.
     */
    public static boolean DownloadOrSyncInProgress() {
        return deviceDownloadInProgress || cloudSyncInProgress;
    }

    public static boolean isDeviceDownloadInProgress() {
        return deviceDownloadInProgress;
    }

    public static void setDeviceDownloadInProgress(boolean inProgress) {
        deviceDownloadInProgress = inProgress;
    }

    /**
     * The flag is set before the service is started, so DownloadOrSyncInProgress reports true at
     * once, before the worker thread picks up the intent.
     */
    public static void startActionSyncWithCloud(Context context, String userId) {
        cloudSyncInProgress = true;
        context.startService(new Intent(context, DownloadSyncService.class)
                .setAction(ACTION_SYNC_WITH_CLOUD)
                .putExtra(EXTRA_USER_ID, userId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SYNC_WITH_CLOUD.equals(intent.getAction())) {
            boolean synced;
            // Any exception, such as a network IOException or a JSON or number parse error, counts
            // as a failed sync, so the flag is still cleared and the final broadcast still goes
            // out.
            try {
                synced = syncWithCloud(intent.getStringExtra(EXTRA_USER_ID));
            } catch (Exception e) {
                Alerts.showLog("DownloadSyncService", "cloud sync failed: " + e);
                synced = false;
            }
            // Only a successful sync stores its time, as day, short month name, year and 12-hour
            // time with AM/PM.
            if (synced) {
                PreferenceFile.getInstance().saveData(this, SharedPreferenceKey.SYNC_CLOUD_DAY,
                        new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault()).format(new Date()));
            }
            // Cleared before the final broadcast, so receivers of the 100 percent status already
            // see no sync in progress.
            cloudSyncInProgress = false;
            sendSyncProgress(100, synced);
        }
    }

    /**
     * Returns false at the first unsuccessful reply; local data changes only in the last step, so
     * any earlier failure leaves the local store untouched.
     */
    private boolean syncWithCloud(String userId) throws IOException {
        sendSyncProgress(0, false);
        RetrofitService api = new Retrofit.Builder()
                .baseUrl(com.soldazo.nitelog.utils.retrofit.RetrofitService.getBaseUrl(this))
                .client(com.soldazo.nitelog.utils.retrofit.RetrofitService.getOkHttpClientBuilder().build())
                .build()
                .create(RetrofitService.class);
        LocalHelper localHelper = LocalHelper.getInstance(this);

        // The reply is a JSON array holding one entry per device, with that device's newest
        // dateTime as a decimal millisecond string.
        String recent = bodyOf(api.getRecentDateRecords(PATH_RECENT_DATE_RECORDS, userId).execute());
        if (recent == null) {
            return false;
        }
        // Maps each device id to its newest server time; if a device id appears twice, the later
        // entry wins.
        Map<String, Long> serverDates = new HashMap<>();
        for (DataSyncModel newest : gson.fromJson(recent, DataSyncModel[].class)) {
            serverDates.put(newest.getDeviceId(), Long.parseLong(newest.getDateTime()));
        }
        sendSyncProgress(30, false);

        ArrayList<DataSyncModel> upload = new ArrayList<>();
        for (String deviceId : localHelper.getGraphDistinctDeviceIdCache()) {
            Long serverDate = serverDates.get(deviceId);
            // Local records start one millisecond after the server's newest, so the record already
            // there at that exact time is not sent again. For example, a server newest of 1000
            // uploads from 1001. A device unknown to the server starts at 0.
            for (GraphModel record : localHelper.getGraphData(deviceId, serverDate == null ? 0 : serverDate + 1)) {
                // The record bytes use the same NO_WRAP Base64 as the download step's match keys;
                // the event type goes as a decimal string and the fourth field is left empty.
                upload.add(new DataSyncModel(Base64.encodeToString(record.getBytesArray(), Base64.NO_WRAP),
                        String.valueOf(record.getEventDateTimestampMs()), String.valueOf(record.getEventType()), "", deviceId));
            }
        }
        // No request is made when nothing is newer; a failed upload stops the sync before anything
        // is downloaded.
        if (!upload.isEmpty() && bodyOf(api.syncCloudData(PATH_SYNC_CLOUD_DATA, gson.toJson(upload), userId).execute()) == null) {
            return false;
        }
        sendSyncProgress(60, false);

        LinkedList<GraphModel> missing = new LinkedList<>();
        // Only devices the server reported in its newest-times reply are downloaded.
        for (String deviceId : serverDates.keySet()) {
            String records = bodyOf(api.getDataFromServer(PATH_DATA_FROM_SERVER, userId, deviceId).execute());
            if (records == null) {
                return false;
            }
            // Each key is the time and the Base64 bytes, so a server record matches a local one
            // only when both its time and its bytes agree.
            HashSet<String> stored = new HashSet<>();
            for (GraphModel record : localHelper.getGraphData(deviceId, 0)) {
                stored.add(record.getEventDateTimestampMs() + "/" + Base64.encodeToString(record.getBytesArray(), Base64.NO_WRAP));
            }
            for (DataSyncModel record : gson.fromJson(records, DataSyncModel[].class)) {
                // HashSet.add returns false for a key already present, which also drops repeats
                // within the server reply itself.
                if (stored.add(record.getDateTime() + "/" + record.getReceivedData())) {
                    missing.add(new GraphModel(Base64.decode(record.getReceivedData(), Base64.NO_WRAP),
                            Integer.parseInt(record.getEventType()), Long.parseLong(record.getDateTime()), deviceId));
                }
            }
        }
        // Everything is stored in a single call after all devices are fetched, so a failed request
        // for a later device means nothing from the earlier devices is stored.
        if (!missing.isEmpty()) {
            localHelper.storeServerData(missing);
        }
        return true;
    }

    /**
     * The body of a successful reply, or null for any other status.
     */
    private static String bodyOf(Response<ResponseBody> response) throws IOException {
        // string() reads and consumes the whole body, so the body can be read only once.
        return response.isSuccessful() && response.body() != null ? response.body().string() : null;
    }

    private void sendSyncProgress(int percentCompleted, boolean finalStatus) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYNC_WITH_CLOUD_PROGRESS)
                .putExtra(EXTRA_PERCENT_COMPLETED, percentCompleted)
                .putExtra(EXTRA_FINAL_STATUS, finalStatus));
    }
}
