/*
 * Holds the database file name, schema version and the table and column names that LocalHelper
 * uses to build and query its two tables. Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade
 * on databases already created with a lower version.
 */
package com.soldazo.nitelog.database;

public class DataContractor {



    static final String DB_NAME = "nitelog_db";
    static final int DB_VERSION = 3;


    public static abstract class DataString {

        public static final String GRAPH_DATA = "graph_data";
        public static final String EVENT_TYPE = "event_type";
        public static final String EVENT_DATE_TIMESTAMP_MS = "event_date_timestamp";
        public static final String EVENT_DEVICE_ID = "event_device_id";
        public static final String DEVICE_NAME = "device_name";
        public static final String DEVICE_MAC_ADDRESS = "device_mac_address";
        public static final String DEVICE_PASSWORD = "device_password";


        public static final String DEVICE_INFO = "Device_info";
        public static final String DATA_FROM_SERVER = "Data_from_server";


    }


}
