package com.soldazo.nitelog.utils;

/**
 * Event types of the device's stored records (the first byte of a record, kept in the event_type
 * column of Data_from_server).
 */
public class Z1Constant {
    public static final int STAT_USAGE_BREATH = 1;
    public static final int APNEA_HYPOPNEA = 2;
    public static final int STAT_PRESSURE = 3;
    public static final int START_TREATMENT = 4;
}
