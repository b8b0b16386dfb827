/*
 * Drives the app from launch to a connected device screen and plays the system's part when screens
 * change. connect opens ConnectDevice from the Dashboard's Bluetooth icon, scans, taps the one
 * result and returns the screen that tap opens. currentDevice enters the device's own passcode on
 * that screen and moves on. go runs each move: it pauses the old screen, takes the screen it
 * started, stops the old one, then destroys services asked to stop and builds those asked to
 * start, keeping them by class name in services.
 */
package com.soldazo.nitelog;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.soldazo.nitelog.host.Z1Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static com.soldazo.nitelog.AppTestBase.idle;
import static com.soldazo.nitelog.AppTestBase.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in device in range of the phone, and the system's part in moving between screens that
 * Robolectric leaves out: the screen left pauses and stops, and the services asked for start or stop.
 */
class DeviceSession {

    /**
     * Built on the application context; tests read its fields, such as passcode and address, to
     * set up the device and check what it received.
     */
    final Z1Device device = new Z1Device(RuntimeEnvironment.getApplication());

    DeviceSession() {
        // Fine location is granted first because Android BLE scans need it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Keyed by the service's class name; an entry lives from the start intent that built it until
     * a stop intent for that class is seen in go.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    Activity connect() {
        Activity dashboard = AppTestBase.launchApp();
        dashboard.findViewById(R.id.iv_bluetooth).performClick();
        Activity connect = go(dashboard);
        connect.findViewById(R.id.btn_scan).performClick();
        // Lets queued work run so the scan result reaches the list before it is counted.
        idle(0);
        ListView found = connect.findViewById(R.id.listBle);
        // Exactly one device must be found, and its label must start with "Z1 CPAP".
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(found.getAdapter().getItem(0).toString().startsWith("Z1 CPAP"));
        found.performItemClick(null, 0, 0);
        // The tap starts the connection; the short idle lets it run before the passcode screen is
        // taken.
        idle(10);
        return go(connect);
    }

    static void tryPasscode(Activity passcode, String text) {
        ((EditText) passcode.findViewById(R.id.et)).setText(text);
        passcode.findViewById(R.id.try_password).performClick();
        // Gives the device's reply time to come back before callers check the outcome.
        idle(1000);
    }

    Activity currentDevice() {
        Activity passcode = connect();
        // The device's own passcode is always accepted, so this path ends on the screen the
        // passcode screen opens.
        tryPasscode(passcode, device.passcode);
        Activity current = go(passcode);
        // Lets the new screen's delayed work run before callers read its views.
        idle(5000);
        return current;
    }

    /** Leaves a screen for the one it opened as the system does: the old one pauses and stops, and the services asked for start or stop. */
    Activity go(Activity from) {
        // Android pauses the old screen before the new one starts and stops it afterwards; this
        // order keeps that sequence.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        Activity to = next(from);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(from);
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Stops are handled before starts, so a service stopped and started in one move is
        // destroyed and then built fresh.
        for (Intent stop; (stop = system.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(stop.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent start; (start = system.getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            // The containsKey check keeps a repeated start of a running service from building a
            // second instance; startCommand gets flags 0 and start id 1.
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(serviceClass(name), start).create().startCommand(0, 1));
        }
        return to;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            // A class name that cannot be loaded becomes an AssertionError, which fails the test.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
