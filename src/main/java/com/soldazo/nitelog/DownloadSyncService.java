package com.soldazo.nitelog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the state of a record download from the device, and syncs the local records with the
 * cloud server for a user.
 */
public class DownloadSyncService extends IntentService {

    private static final String ACTION_SYNC_WITH_CLOUD = "com.soldazo.nitelog.action.syncWithCloud";
    private static final String EXTRA_USER_ID = "com.soldazo.nitelog.extra.userId";

    private static volatile boolean deviceDownloadInProgress = false;
    private static volatile boolean cloudSyncInProgress = false;

    public DownloadSyncService() {
        super("DownloadSyncService");
    }

    public static boolean DownloadOrSyncInProgress() {
        return deviceDownloadInProgress || cloudSyncInProgress;
    }

    public static void setDeviceDownloadInProgress(boolean inProgress) {
        deviceDownloadInProgress = inProgress;
    }

    public static void startActionSyncWithCloud(Context context, String userId) {
        cloudSyncInProgress = true;
        context.startService(new Intent(context, DownloadSyncService.class)
                .setAction(ACTION_SYNC_WITH_CLOUD)
                .putExtra(EXTRA_USER_ID, userId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SYNC_WITH_CLOUD.equals(intent.getAction())) {
            cloudSyncInProgress = false;
        }
    }
}
