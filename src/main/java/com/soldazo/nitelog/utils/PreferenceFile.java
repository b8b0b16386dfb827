/*
 * Wraps the app's global SharedPreferences, obtained from App.getGlobalPrefs(), as a lazily
 * created shared instance with typed save and read helpers. Writes go through the preferences
 * object captured by the constructor and use apply(), which updates memory at once and writes to
 * disk in the background. Reads fetch App.getGlobalPrefs() afresh on each call. logout erases
 * every key with a blocking commit() and drops the instance, so the next getInstance builds a new
 * one.
 */
package com.soldazo.nitelog.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceFile {
    /**
     * Created on the first getInstance call and reset to null by logout.
     */
    private static PreferenceFile instance = null;
    public static SharedPreferences.Editor aap_lang_editor;
    private static SharedPreferences sharedPreference_appLang;
    /**
     * Captured once at construction, so every write in this instance goes to this same preferences
     * object.
     */
    private SharedPreferences sharedPreferences;

    public PreferenceFile() {
        sharedPreferences = App.getGlobalPrefs();
    }

    /**
     * Returns the cached instance if there is one; otherwise it builds, stores and returns a new
     * one.
     */
    public static PreferenceFile getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new PreferenceFile();
        return instance;
    }

    public void saveData(Context context, String Key, String Data) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();

        preferences.putString(Key, Data);
        preferences.apply();
    }

    /**
     * Stores an empty string rather than removing the key, so a later getPreferenceData returns ""
     * instead of null.
     */
    public void clearData(Context context, String Key) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();

        preferences.putString(Key, "");
        preferences.apply();
    }

    public void savePreferenceIntegerData(Context context, String Key, int Data) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();

        preferences.putInt(Key, Data);
        preferences.apply();
    }

    public void savePreferenceFloatData(Context context, String Key, float Data) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();

        preferences.putFloat(Key, Data);
        preferences.apply();
    }

    public void savePreferenceBooleanData(Context context, String Key, boolean Data) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();

        preferences.putBoolean(Key, Data);
        preferences.apply();
    }


    /**
     * Writes false instead of removing the key, which reads back the same as a missing key.
     */
    public void clearPreferenceBooleanData(Context context, String Key) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();

        preferences.putBoolean(Key, false);
        preferences.apply();
    }

    /**
     * Returns null when the key has never been saved.
     */
    public String getPreferenceData(Context context, String Key) {
        SharedPreferences preferences = App.getGlobalPrefs();


        return preferences.getString(Key, null);
    }

    /**
     * Returns -1 when the key is absent, so a stored -1 looks the same as a missing value.
     */
    public int getPreferenceIntegerData(Context context, String Key) {
        SharedPreferences preferences = App.getGlobalPrefs();


        return preferences.getInt(Key, -1);
    }

    /**
     * defaultValue is unboxed to int, so passing null throws NullPointerException.
     */
    public int getPreferenceIntegerData(Context context, String Key, Integer defaultValue) {
        SharedPreferences preferences = App.getGlobalPrefs();
        return preferences.getInt(Key, defaultValue);
    }

    /**
     * Returns -1f when the key is absent.
     */
    public float getPreferenceFloatData(Context context, String Key) {
        SharedPreferences preferences = App.getGlobalPrefs();


        return preferences.getFloat(Key, -1);
    }

    public float getPreferenceFloatData(Context context, String Key, Float defaultValue) {
        SharedPreferences preferences = App.getGlobalPrefs();
        return preferences.getFloat(Key, defaultValue);
    }

    public boolean getPreferenceBooleanData(Context context, String Key) {
        SharedPreferences preferences = App.getGlobalPrefs();


        return preferences.getBoolean(Key, false);
    }

    /**
     * commit() writes to disk before returning, unlike the apply() used by the save methods.
     */
    public void logout() {
        App.getGlobalPrefs().edit().clear().commit();
        instance = null;
    }
}
