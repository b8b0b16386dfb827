/*
 * Runs in the background once started and alternately sends two 3-byte display-info requests over
 * Bluetooth, one each second. onStartCommand clears any pending callbacks and runs the first task
 * at once. Each task sends one request and posts the other task on the shared Handler, so the pair
 * repeats every two seconds until onDestroy removes both callbacks.
 */
package com.soldazo.nitelog.backgroundservices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;

public class LCDService extends Service {
  private static final String TAG = "LCDService Service";
  /**
   * Delay in milliseconds between requests, so each request type goes out every 2000 ms.
   */
  private static final int INTERVAL = 1000;

  /**
   * Created with no looper argument, so it posts to the looper of the thread that constructs the
   * service.
   */
  Handler m_handler1 = new Handler();
  // The two tasks post each other, so the two display-info requests alternate.
  Runnable m_handlerTask1 = new Runnable() {

    @Override
    public void run() {
      Send_MSG_GetLCD_DisplayInfo2();
      m_handler1.postDelayed(m_handlerTask2, INTERVAL);
    }
  };

  Runnable m_handlerTask2 = new Runnable() {
    @Override
    public void run() {
      Send_MSG_GetLCD_DisplayInfo1();
      m_handler1.postDelayed(m_handlerTask1, INTERVAL);
    }
  };

  public LCDService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "onStartCommand: ");
    startRepeatingTask1();

    // START_STICKY asks the system to recreate the service after it is killed, which calls
    // onStartCommand again and restarts the cycle.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy: ");
    stopRepeatingTask1();

  }

  void startRepeatingTask1() {
    // Clearing both tasks first means a repeated onStartCommand restarts one chain instead of
    // adding a second, interleaved one.
    m_handler1.removeCallbacks(m_handlerTask1);
    m_handler1.removeCallbacks(m_handlerTask2);
    m_handlerTask1.run();
  }

  void stopRepeatingTask1() {
    m_handler1.removeCallbacks(m_handlerTask1);
    m_handler1.removeCallbacks(m_handlerTask2);
    stopSelf();
  }

  private void Send_MSG_GetLCD_DisplayInfo2() {
    byte[] msg_type = new byte[3];
    msg_type[0] = 0x68; // MSG_GetLCD_DisplayInfo2 = 0x68,
    // The second byte, 0x03, equals the array length; the third byte stays 0.
    msg_type[1] = 0x03;
    CommonBluetooth.SendMessage(msg_type);
    Alerts.showLog(TAG, "MSG_GetLCD_DisplayInfo2");
  }

  private void Send_MSG_GetLCD_DisplayInfo1() {
    byte[] msg_type = new byte[3];
    msg_type[0] = 0x60; // aol_MSG_GetLCD_DisplayInfo1 = 0x60,
    msg_type[1] = 0x03;
    CommonBluetooth.SendMessage(msg_type);
    Alerts.showLog(TAG, "MSG_GetLCD_DisplayInfo1");
  }

}
