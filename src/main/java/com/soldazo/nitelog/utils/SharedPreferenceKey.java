/*
 * Holds the key names under which the app's settings are stored in SharedPreferences. Only
 * COUNTRY, PROFILE_FILLED, SLEEP_TIME and IS_EU_COUNTRY are final. The other fields can be
 * reassigned at runtime and are not compile-time constants.
 */
package com.soldazo.nitelog.utils;

public class SharedPreferenceKey {
    public static String FIRST_NAME ="first_name";
    public static String LAST_NAME="last_name";
    public static String EMAIL="email";
    public static String PHONENUMBER="phonenumber";
    /**
     * ACCESS_TOKEN and REFRESH_ACCESS_TOKEN both resolve to "token", so they name one stored entry
     * and writing either one replaces the other.
     */
    public static String ACCESS_TOKEN="token";
    public static String PASSWORD_KEY="password";
    public static String REFRESH_ACCESS_TOKEN="token";
    public static String PRESSURE_KEY="pressure";
    public static String RAMP_KEY="ramp";
    public static String DOB_KEY="dob_key";
    public static String PATIENT_KEY="patient_key";
    public static final String COUNTRY="country";
    /**
     * This key is separate from PHONENUMBER ("phonenumber"), so the two store independent values.
     */
    public static String PHONE_NUMBER="phone_number";
    public static String ID="ID";
    public static String USER_ID="user_ID";
    /**
     * The sync date and time parts are stored under separate keys, one per component.
     */
    public static String SYNC_YEAR="sync_year";
    public static String SYNC_MONTH="sync_month";
    public static String SYNC_DAY="sync_day";
    public static String SYNC_CLOUD_DAY="sync_cloud_day";
    public static String SYNC_HOUR="sync_hour";
    public static String SYNC_MIN="sync_min";
    public static String SYNC_SEC="sync_sec";
    public static String DEVICE_MAC_ADDRESS="device_mac_address";
    public static String DEVICE_NAME="device_name";
    public static String SLEEP_HOURS_GOAL="sleep_hour_goal";
    public static String CHECK_CONNECT="check_connect";
    public static final String  PROFILE_FILLED="PROFILE_FILLED";
    public static String  SYNC_WITH_WIFI="sync_only_with_wifi";
    public static final String  SLEEP_TIME="custom:sleepTime";
    public static final String IS_EU_COUNTRY = "is_eu_country";
    public static String SYNC_DEVICE_NOW_CHECKED = "sync_device_now_checked";

}
