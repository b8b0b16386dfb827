/*
 * Runs in the background once started and every 3 seconds sends an 11-byte try-password message
 * over Bluetooth. The message is built from the password stored in preferences. onStartCommand
 * sends the first message at once, and the runnable then reposts itself on the Handler. The loop
 * ends only when onDestroy removes the callback.
 */
package com.soldazo.nitelog.backgroundservices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class LoginService extends Service {

    Handler m_handler = new Handler();
    /**
     * Delay in milliseconds between password attempts.
     */
    private static final int INTERVAL = 3000;
    PreferenceFile file;

    public LoginService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Login Service", "Started");
        startRepeatingTask();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the callback ends the loop; otherwise the Handler keeps the runnable and would
        // go on sending after the service is destroyed.
        stopRepeatingTask();
        super.onDestroy();
        stopRepeatingTask();
        Alerts.showLog("Stop LoginService", "Stop LoginService");

    }

    Runnable m_handlerTask = new Runnable() {
        @Override
        public void run() {
          Log.d("Login Service-->", "run: ");
          setTryPassword();
          m_handler.postDelayed(m_handlerTask, INTERVAL);
        }
      };

    void startRepeatingTask() {
        m_handler.removeCallbacks(m_handlerTask);
        // Running the task directly sends the first attempt now, not after 3000 ms.
        m_handlerTask.run();
    }

    private void setTryPassword() {
        // With no stored password this stays empty and pads to eight spaces.
        String password = "";
        file = PreferenceFile.getInstance();
        if (file.getPreferenceData(this, SharedPreferenceKey.PASSWORD_KEY) != null) {
            password = file.getPreferenceData(this, SharedPreferenceKey.PASSWORD_KEY);
        }
        // Layout: byte 0 is the message id, byte 1 the total length (0x0B = 11), bytes 2 to 9 the
        // password, and byte 10 stays 0.
        byte[] msg_type = new byte[11];
        msg_type[0] = 0x6C; // aol_MSG_TryPassword = 0x6C,
        msg_type[1] = 0x0B;
        // The password is padded with spaces to 8 bytes
        String tmpStr = StringUtils.rightPad(password, 8, " ");
        // Padding counts characters, not bytes, so non-ASCII characters can make the encoding
        // longer than 8 bytes; it is never shorter, so the loop below cannot overrun.
        byte[] tStrToByte = tmpStr.getBytes(StandardCharsets.UTF_8);
        for (int tIdx = 0; tIdx < 8; tIdx++) {
            msg_type[2 + tIdx] = tStrToByte[tIdx];
        }

        CommonBluetooth.SendMessage(msg_type);
    }
    void stopRepeatingTask() {
      m_handler.removeCallbacks(m_handlerTask);
      stopSelf();
    }

}
