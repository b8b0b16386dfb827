/*
 * Sends a fixed, one-shot sequence of five 3-byte query messages over Bluetooth, 300 ms apart,
 * each time the service is started. On API 26 and higher, onCreate also creates a notification
 * channel and runs the service in the foreground with a notification. onStartCommand cancels any
 * pending steps and runs the first step. Each step sends one message and posts the next on the
 * shared Handler, and the fifth step posts nothing. onDestroy leaves the foreground and removes
 * any pending steps.
 */
package com.soldazo.nitelog.backgroundservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.utils.CommonBluetooth;

public class SettingsService extends Service {

    Handler m_handler = new Handler();
    /**
     * Gap in milliseconds between steps, so the five sends span 4 × 300 = 1200 ms.
     */
    private static final int INTERVAL = 300;
    private static final String TAG = "Settings Service";
    public static final String QueryForAutoStartStatusTag = "QueryForAutoStartStatus";
    /**
     * The same id is used to create the channel and to build the notification; on API 26 and
     * higher they must match for the notification to post.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    public SettingsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 no channel or foreground notification is set up, and the service runs as a
        // plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

            // Tapping the notification launches the CommonBluetooth activity through this
            // PendingIntent.
            Intent notificationIntent = new Intent(this, CommonBluetooth.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Therapy Companion")
                    .setContentText("Syncing Settings Data")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setContentIntent(pendingIntent)
                    .build();

            // Notification id 1; stopForeground(true) in onDestroy removes this notification.
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRepeatingTask();
        // Finishing the sequence does not stop the service; it stays alive until something stops
        // it, and onDestroy then runs stopRepeatingTask.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopRepeatingTask();
        super.onDestroy();
        Log.e(TAG, "onDestroy: " );
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so this check guards the call wherever it
        // is made from.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every onCreate.
            manager.createNotificationChannel(serviceChannel);
        }
    }

    // Tasks 1 to 5 run once in sequence, each posting the next.
    Runnable m_handlerTask1 = new Runnable() {
        @Override
        public void run() {
            Send_MSG_GetZ1_Breathe_Mode();
            m_handler.postDelayed(m_handlerTask2, INTERVAL);
        }
    };

    Runnable m_handlerTask2 = new Runnable() {
        @Override
        public void run() {
            Send_MSG_GetDeviceColor();
            m_handler.postDelayed(m_handlerTask3, INTERVAL);
        }
    };

    Runnable m_handlerTask3 = new Runnable() {
        @Override
        public void run() {
            Send_MSG_GetRampMinimumPressure();
            m_handler.postDelayed(m_handlerTask4, INTERVAL);
        }
    };

    Runnable m_handlerTask4 = new Runnable() {
        @Override
        public void run() {
            Send_MSG_GetRampTime();
            m_handler.postDelayed(m_handlerTask5, INTERVAL);
        }
    };
    Runnable m_handlerTask5 = new Runnable() {
        @Override
        public void run() {
            // The last step posts nothing, which ends the sequence.
            Send_MSG_GetZ1_Treatment_Mode();
        }
    };

    void startRepeatingTask() {
        // Clearing all five steps makes a restart in the middle of a sequence begin again at step
        // one instead of running two chains.
        m_handler.removeCallbacks(m_handlerTask1);
        m_handler.removeCallbacks(m_handlerTask2);
        m_handler.removeCallbacks(m_handlerTask3);
        m_handler.removeCallbacks(m_handlerTask4);
        m_handler.removeCallbacks(m_handlerTask5);
        m_handlerTask1.run();
    }

    void stopRepeatingTask() {
        m_handler.removeCallbacks(m_handlerTask1);
        m_handler.removeCallbacks(m_handlerTask2);
        m_handler.removeCallbacks(m_handlerTask3);
        m_handler.removeCallbacks(m_handlerTask4);
        m_handler.removeCallbacks(m_handlerTask5);
        stopSelf();
    }

    private void Send_MSG_GetRampMinimumPressure() {
        byte[] msg_type = new byte[3];
        // The second byte, 0x03, equals the message length, and the third byte stays 0.
        msg_type[0] = 0x7D; // MSG_GetRampMinimumPressure = 0x7D,
        msg_type[1] = 0x03;
        CommonBluetooth.SendMessage(msg_type);

    }
    private void Send_MSG_GetRampTime() {
        byte[] msg_type = new byte[3];
        msg_type[0] = 0x7B; // MSG_GetRampTime = 0x7B,
        msg_type[1] = 0x03;
        CommonBluetooth.SendMessage(msg_type);
    }


    private void Send_MSG_GetZ1_Breathe_Mode() {
        byte[] msg_type = new byte[3];
        msg_type[0] = 0x73; // MSG_GetZ1_Breathe_Mode = 0x73,
        msg_type[1] = 0x03;
        CommonBluetooth.SendMessage(msg_type);
    }

    private void Send_MSG_GetDeviceColor() {
        byte[] msg_type = new byte[3];
        // The cast is needed because 0xCC (204) is above the byte maximum of 127; the stored value
        // is -52.
        msg_type[0] = (byte) 0xCC; // MSG_GetDeviceColor = 0xCC,
        msg_type[1] = 0x03;
        CommonBluetooth.SendMessage(msg_type);
    }

    private void Send_MSG_GetZ1_Treatment_Mode() {
        byte[] msg_type = new byte[3];
        msg_type[0] = 0x71; // MSG_GetZ1_Treatment_Mode = 0x71,
        msg_type[1] = 0x03;
        // This is the only request in the sequence that sets a nonzero third byte.
        msg_type[2] = (byte) 0x8C;
        CommonBluetooth.SendMessage(msg_type);
    }


}
