package com.soldazo.nitelog.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: logging, toasts, the keyboard, network state, dates and
 * the bytes of device replies.
 */
public class Alerts {

    public static void showLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int interpretByteAsUnsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * The printable ASCII characters of a device text field; padding and status bytes are left out.
     */
    public static String getStringFromByteArray(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (b >= 0x20 && b < 0x7F) {
                text.append((char) b);
            }
        }
        return text.toString().trim();
    }

    /**
     * A stored "MM-dd-yyyy" date as shown on screen ("dd-MMM-yyyy"); text in another form comes
     * back as it is.
     */
    public static String changeDateFormat(String date) {
        try {
            Date parsed = new SimpleDateFormat("MM-dd-yyyy", Locale.US).parse(date);
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    public static String currentDate() {
        return currentDate(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()));
    }

    public static String currentDate(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * One date a day from start to end, both included, at the start's time of day.
     */
    public static List<Date> getDates(Calendar start, Calendar end) {
        List<Date> dates = new ArrayList<>();
        Calendar day = (Calendar) start.clone();
        while (dayKey(day) <= dayKey(end)) {
            dates.add(day.getTime());
            day.add(Calendar.DATE, 1);
        }
        return dates;
    }

    private static int dayKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
