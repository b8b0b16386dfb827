package com.soldazo.nitelog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Predicate;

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
        setStatic(FileProvider.class, "sCache", new HashMap<>());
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

    /** The first view under root, depth first, that the test accepts, or null. */
    private static View findView(View root, Predicate<View> test) {
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Sets the latest dialog's date picker to a day (month 1-based) and taps its CONFIRM button. */
    protected static void confirmDate(int year, int month, int day) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((DatePicker) findView(dialog, v -> v instanceof DatePicker)).updateDate(year, month - 1, day);
        findView(dialog, v -> v instanceof Button && ((Button) v).getText().toString().equals("CONFIRM")).performClick();
        idle(0);
    }

    /** Taps a day in the range calendar: its month arrows until the day's month shows, then the day's cell. */
    protected static void tapDay(ViewGroup calendar, Calendar day) throws Exception {
        ViewGroup header = (ViewGroup) calendar.getChildAt(0);
        TextView title = (TextView) header.getChildAt(1);
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        while (!title.getText().toString().equals(month.format(day.getTime())))
            header.getChildAt(month.parse(title.getText().toString()).after(day.getTime()) ? 0 : 2).performClick();
        String number = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
        findView(calendar.getChildAt(1), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(number)).performClick();
    }

    /** The verification code that the user-pool stand-in last delivered to an address, read from its log. */
    protected static String deliveredCode(String destination) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CognitoStandIn")) {
            String before = " for " + destination + ": ";
            int at = item.msg.indexOf(before);
            if (at >= 0)
                code = item.msg.substring(at + before.length());
        }
        return code;
    }
}
