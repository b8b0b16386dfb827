package com.soldazo.nitelog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldazo.nitelog.basic.Splash;
import com.soldazo.nitelog.dashboard.ResultsHelper;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.nitelog.BluetoothLEHelper;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh app: the singletons that outlive an Application under Robolectric are
 * dropped, and screens are reached the way the app reaches them, from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetAppState() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(PreferenceFile.class, "instance", null);
        setStatic(LocalHelper.class, "instance", null);
        setStatic(BluetoothLEHelper.class, "localInstance", null);
        setStatic(ResultsHelper.class, "single_instance", null);
        setStatic(CommonBluetooth.class, "messageQueue", null);
        CommonBluetooth.deviceSerialNumber = "";
        App.IS_EUROPE_COUNTRY = false;
        App.setSleepStartHour(18.0);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static PreferenceFile prefs() {
        return PreferenceFile.getInstance();
    }

    /** Stored state of an install outside the EU (Splash's first run would choose the EU). */
    protected static void storeNonEuInstall() {
        prefs().saveData(App.getContext(), "country", "Central European Standard Time");
        prefs().savePreferenceBooleanData(App.getContext(), "is_eu_country", false);
    }

    /** Starts the launcher, lets Splash route, and returns the screen it opens. */
    protected static Activity launchApp() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle(4000);
        return next(splash);
    }

    /** Starts the screen the given one last opened, as the system would. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened from " + from.getClass().getSimpleName(), intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
