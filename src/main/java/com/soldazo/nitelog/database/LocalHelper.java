/*
 * Stores paired-device rows and timestamped event rows in a local SQLite database and reads them
 * back as PairedDevicesModel and GraphModel objects. Callers share one helper through getInstance.
 * onCreate builds both tables from DataContractor's names, and onUpgrade rebuilds them for older
 * schema versions. Write methods open the writable database and insert, update or delete rows;
 * some of them close the connection afterwards. Read methods run a query, turn each cursor row
 * into a model through that model's constructor, and close the cursor in finally. Read failures
 * are printed, and the method returns whatever it collected up to that point or a default.
 */
package com.soldazo.nitelog.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.soldazo.nitelog.model.PairedDevicesModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class LocalHelper extends SQLiteOpenHelper {

    /**
     * Shared single instance. It is volatile so that the unlocked null test in getInstance sees a
     * fully built object from any thread.
     */
    private static volatile LocalHelper instance = null;

    public LocalHelper(Context context, SQLiteDatabase database) {

        super(context, DataContractor.DB_NAME, null, DataContractor.DB_VERSION);
    }



    /**
     * Creates the helper on the first call. The second null check inside the class lock stops two
     * threads that both saw null from each building one. The Context passed on the first call is
     * the one kept; contexts from later calls are ignored.
     */
    public static LocalHelper getInstance(final Context c) {


        if (instance == null) {
            synchronized (LocalHelper.class) {
                if (instance == null) {
                    instance = new LocalHelper(c);
                }
            }
        }


        return instance;
    }

    private LocalHelper(final Context c)
    {
        super(c, DataContractor.DB_NAME, null, DataContractor.DB_VERSION);





    }

    /**
     * Runs when the database file has no schema yet, and creates the device table and the event
     * table.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        createDeviceInfoTable(sqLiteDatabase);
        createDataFromServerTable(sqLiteDatabase);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any stored version below 3 loses both tables and all their rows, then gets the current
        // schema through onCreate; e.g. going from 2 to 3 drops and recreates both tables, while
        // upgrades starting from 3 leave them untouched. The bracketed names here are written out
        // literally and must stay equal to DEVICE_INFO and DATA_FROM_SERVER.
        if(oldVersion<3) {
            db.execSQL("DROP TABLE IF EXISTS [Device_info];");

            db.execSQL("DROP TABLE IF EXISTS [Data_from_server];");

            onCreate(db);
        }


    }


    /**
     * Device table holds MAC, name and password as TEXT. It has no key or unique constraint, so
     * the same MAC can appear in several rows.
     */
    private void createDeviceInfoTable(SQLiteDatabase db){
        String sql = "CREATE TABLE [" + DataContractor.DataString.DEVICE_INFO + "] ("
                + "[" + DataContractor.DataString.DEVICE_MAC_ADDRESS + "] TEXT,"
                + "[" + DataContractor.DataString.DEVICE_NAME + "] TEXT,"
                + "[" + DataContractor.DataString.DEVICE_PASSWORD + "] TEXT"
                + ");";
        db.execSQL(sql);
    }

    /**
     * Event table holds the raw frame bytes as BLOB, the type and millisecond timestamp as
     * INTEGER, and the device id as TEXT. It has no key, so identical events can be stored twice.
     */
    private void createDataFromServerTable(SQLiteDatabase db){
        String sql = "CREATE TABLE [" + DataContractor.DataString.DATA_FROM_SERVER + "] ("
                + "[" + DataContractor.DataString.GRAPH_DATA + "] BLOB,"
                + "[" + DataContractor.DataString.EVENT_TYPE + "] INTEGER,"
                + "[" + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + "] INTEGER,"
                + "[" + DataContractor.DataString.EVENT_DEVICE_ID + "] TEXT"
                + ");";
        db.execSQL(sql);
    }


    /**
     * Inserts every model inside one transaction and tags each row with deviceSerialNumber instead
     * of the model's own device id. It then commits and closes the connection.
     */
    public void storeGraphData(LinkedList<GraphModel> network, String deviceSerialNumber){

        SQLiteDatabase database = getWritableDatabase();
        // Wrapping the loop in a transaction commits all inserts together rather than once per
        // row.
        database.beginTransaction();

        for(GraphModel model: network) {

            ContentValues Cache_value = new ContentValues();

            Cache_value.put(DataContractor.DataString.GRAPH_DATA, model.getBytesArray());
            Cache_value.put(DataContractor.DataString.EVENT_TYPE, model.getEventType());
            Cache_value.put(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS, model.getEventDateTimestampMs());
            Cache_value.put(DataContractor.DataString.EVENT_DEVICE_ID, deviceSerialNumber);

            database.insert(DataContractor.DataString.DATA_FROM_SERVER, null, Cache_value);

        }

        database.setTransactionSuccessful();
        database.endTransaction();

        database.close();
    }

    /**
     * Works like storeGraphData, except that each row keeps the device id carried by its own
     * model.
     */
    public void storeServerData(LinkedList<GraphModel> network){

        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        for(GraphModel model: network) {

            ContentValues Cache_value = new ContentValues();

            Cache_value.put(DataContractor.DataString.GRAPH_DATA, model.getBytesArray());
            Cache_value.put(DataContractor.DataString.EVENT_TYPE, model.getEventType());
            Cache_value.put(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS, model.getEventDateTimestampMs());
            Cache_value.put(DataContractor.DataString.EVENT_DEVICE_ID, model.getDeviceId());

            database.insert(DataContractor.DataString.DATA_FROM_SERVER, null, Cache_value);

        }

        database.setTransactionSuccessful();
        database.endTransaction();

        database.close();
    }

    /**
     * Inserts one row per device, with no transaction and no check for an existing MAC. Calling it
     * twice with the same list therefore doubles the rows.
     */
    public void storePairedDevicesList(ArrayList<PairedDevicesModel> pairedDevicesModels){

        SQLiteDatabase db = getWritableDatabase();

        for(PairedDevicesModel pairedDevices : pairedDevicesModels) {
            ContentValues pairedDevicesValues = new ContentValues();
            pairedDevicesValues.put(DataContractor.DataString.DEVICE_MAC_ADDRESS, pairedDevices.getDeviceMacAddress());
            pairedDevicesValues.put(DataContractor.DataString.DEVICE_NAME, pairedDevices.getDeviceName());
            pairedDevicesValues.put(DataContractor.DataString.DEVICE_PASSWORD, pairedDevices.getPassword());
            db.insert(DataContractor.DataString.DEVICE_INFO, null, pairedDevicesValues);
        }
        db.close(); // Closing database connection
    }


    /**
     * Returns every device row in query order. An empty table gives an empty list, and a failure
     * part way through returns the rows read before it.
     */
    public ArrayList<PairedDevicesModel> getPairedDevices() {
        ArrayList<PairedDevicesModel> section_list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + DataContractor.DataString.DEVICE_INFO;

        Cursor c = null;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            c = db.rawQuery(selectQuery, null);

            // moveToFirst returns false on an empty result, so the do-while only runs when there
            // is at least one row.
            if (c != null && c.moveToFirst()) {
                do {

                    PairedDevicesModel obj = new PairedDevicesModel(c.getString(c.getColumnIndex(DataContractor.DataString.DEVICE_MAC_ADDRESS)),
                            c.getString(c.getColumnIndex(DataContractor.DataString.DEVICE_NAME)),
                                    c.getString(c.getColumnIndex(DataContractor.DataString.DEVICE_PASSWORD)));
                    section_list.add(obj);
                } while (c.moveToNext());

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return section_list;
    }

    /**
     * Loads every event row for every device and rebuilds each GraphModel from its stored bytes. A
     * stored blob shorter than 8 bytes makes the constructor throw, which ends the read and
     * returns the rows gathered so far.
     */
    public ArrayList<GraphModel> getGraphData() {
        ArrayList<GraphModel> section_list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + DataContractor.DataString.DATA_FROM_SERVER;

        Cursor c = null;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c != null && c.moveToFirst()) {
                do {

                    GraphModel obj = new GraphModel(c.getBlob(c.getColumnIndex(DataContractor.DataString.GRAPH_DATA)),
                            c.getInt(c.getColumnIndex(DataContractor.DataString.EVENT_TYPE)),
                            c.getLong(c.getColumnIndex(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS)),
                            c.getString(c.getColumnIndex(DataContractor.DataString.EVENT_DEVICE_ID))
                    );
                    section_list.add(obj);
                } while (c.moveToNext());

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return section_list;
    }


    /**
     * Returns the rows for one device whose timestamp is at or after fromDateTimeMs. The device id
     * is bound as a parameter, while the timestamp is formatted straight into the SQL. Locale.US
     * keeps %d in plain ASCII digits, e.g. 5000 becomes ">= 5000".
     */
    public ArrayList<GraphModel> getGraphData(String deviceId, long fromDateTimeMs) {
        ArrayList<GraphModel> section_list = new ArrayList<>();
        String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE %s=? AND %s >= %d",
                DataContractor.DataString.DATA_FROM_SERVER,
                DataContractor.DataString.EVENT_DEVICE_ID,
                DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS,
                fromDateTimeMs);

        Cursor c = null;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            c = db.rawQuery(selectQuery, new String[]{deviceId});

            if (c != null && c.moveToFirst()) {
                do {

                    GraphModel obj = new GraphModel(c.getBlob(c.getColumnIndex(DataContractor.DataString.GRAPH_DATA)),
                            c.getInt(c.getColumnIndex(DataContractor.DataString.EVENT_TYPE)),
                            c.getLong(c.getColumnIndex(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS)),
                            c.getString(c.getColumnIndex(DataContractor.DataString.EVENT_DEVICE_ID))
                    );
                    section_list.add(obj);
                } while (c.moveToNext());

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return section_list;
    }

    /**
     * Sorts the device's rows newest first and reads the top one, so it returns the largest stored
     * timestamp. No rows, or any error, returns 0. The finally block still closes the cursor on
     * the early return.
     */
    public long getServerDateByDeviceId(String deviceId){
        Cursor c = null;
        try
        {
            SQLiteDatabase database = this.getWritableDatabase();
            c = database.rawQuery("SELECT * FROM " + DataContractor.DataString.DATA_FROM_SERVER + " WHERE " + DataContractor.DataString.EVENT_DEVICE_ID + "== ? ORDER BY " + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + " DESC ", new String[]{deviceId});

            if (c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndex(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Returns each device id that has at least one event row, listed once.
     */
    public ArrayList<String> getGraphDistinctDeviceIdCache() {
        ArrayList<String> deviceIdCache = new ArrayList<>();

        String selectQuery = String.format("SELECT DISTINCT(%s) FROM %s", DataContractor.DataString.EVENT_DEVICE_ID, DataContractor.DataString.DATA_FROM_SERVER);

        Cursor c = null;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c != null && c.moveToFirst()) {
                do {

                    deviceIdCache.add(c.getString(c.getColumnIndex(DataContractor.DataString.EVENT_DEVICE_ID)));
                } while (c.moveToNext());

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return deviceIdCache;
    }

    /**
     * Sorts the device's rows oldest first and jumps to the last one, which is the newest event
     * for that device. Returns null when the device has no rows or the read fails.
     */
    public GraphModel getLatestDateTimeByDeviceId(String deviceId){

        GraphModel graphModel = null;

        Cursor c = null;
        try
        {
            SQLiteDatabase database = this.getWritableDatabase();
            c = database.rawQuery("SELECT * FROM " + DataContractor.DataString.DATA_FROM_SERVER + " WHERE " + DataContractor.DataString.EVENT_DEVICE_ID + "== ? ORDER BY " + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + " ASC ", new String[]{deviceId});

            if ((c != null) && c.moveToLast()) {

                graphModel= new GraphModel(c.getBlob(c.getColumnIndex(DataContractor.DataString.GRAPH_DATA)),
                        c.getInt(c.getColumnIndex(DataContractor.DataString.EVENT_TYPE)),
                        c.getLong(c.getColumnIndex(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS)),
                        c.getString(c.getColumnIndex(DataContractor.DataString.EVENT_DEVICE_ID)));

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return graphModel;
    }

    /**
     * Finds the single newest event of the given type at or before the given time, across all
     * devices. It returns that event in a list of zero or one element.
     */
    public ArrayList<GraphModel> getLatestRecordFromServer(int sEventType, Calendar beforeOrOnDate) {
        ArrayList<GraphModel> section_list = new ArrayList<>();

        long dateMs = beforeOrOnDate.getTime().getTime();

        Cursor c = null;
        try
        {
            SQLiteDatabase database = this.getWritableDatabase();
            // Both bound values are passed as strings. The timestamp column's INTEGER affinity
            // makes SQLite compare them as numbers, so 999 <= 1000 holds instead of following text
            // order.
            c = database.rawQuery("select * from " + DataContractor.DataString.DATA_FROM_SERVER + " where " + DataContractor.DataString.EVENT_TYPE + " == ? " + " AND " + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + " <= ? ORDER BY " + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + " ASC ", new String[]{String.valueOf(sEventType), String.valueOf(dateMs)});

            if ((c != null) && c.moveToLast()) {

                GraphModel obj = new GraphModel(c.getBlob(c.getColumnIndex(DataContractor.DataString.GRAPH_DATA)),
                        c.getInt(c.getColumnIndex(DataContractor.DataString.EVENT_TYPE)),
                        c.getLong(c.getColumnIndex(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS)),
                        c.getString(c.getColumnIndex(DataContractor.DataString.EVENT_DEVICE_ID)));
                section_list.add(obj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return section_list;

    }


    /**
     * Returns events of one type whose timestamps fall in the inclusive range from start to end.
     * There is no ORDER BY, so rows come back in whatever order SQLite returns. If start is after
     * end, the list is empty.
     */
    public ArrayList<GraphModel> getDataBasedOnTwoDatesFromServer(Calendar calStartDate, Calendar calEndDate, int sEventType) {
        ArrayList<GraphModel> section_list = new ArrayList<>();

        long startDate = calStartDate.getTime().getTime();
        long endDate = calEndDate.getTime().getTime();

        Cursor c = null;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            c = db.rawQuery("select * from " + DataContractor.DataString.DATA_FROM_SERVER + " where " + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + " >= ? AND " + DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS + " <= ? " + " AND " + DataContractor.DataString.EVENT_TYPE + " == ?",  new String[]{String.valueOf(startDate), String.valueOf(endDate), String.valueOf(sEventType)});

            if (c != null && c.moveToFirst()) {
                do {

                    GraphModel obj = new GraphModel(c.getBlob(c.getColumnIndex(DataContractor.DataString.GRAPH_DATA)),
                            c.getInt(c.getColumnIndex(DataContractor.DataString.EVENT_TYPE)),
                            c.getLong(c.getColumnIndex(DataContractor.DataString.EVENT_DATE_TIMESTAMP_MS)),
                            c.getString(c.getColumnIndex(DataContractor.DataString.EVENT_DEVICE_ID)));
                    section_list.add(obj);
                } while (c.moveToNext());

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return section_list;
    }

    /**
     * Returns every device row with exactly this MAC. Because the table allows duplicates, the
     * list can hold more than one entry.
     */
    public ArrayList<PairedDevicesModel> getPairedDeviceInfo(String deviceMacAddress) {
        ArrayList<PairedDevicesModel> section_list = new ArrayList<>();

        Cursor c = null;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            c = db.rawQuery("select * from " + DataContractor.DataString.DEVICE_INFO + " where " + DataContractor.DataString.DEVICE_MAC_ADDRESS + " = ? ", new String[]{deviceMacAddress});
            if (c != null && c.moveToFirst()) {
                do {

                    PairedDevicesModel obj = new PairedDevicesModel(c.getString(c.getColumnIndex(DataContractor.DataString.DEVICE_MAC_ADDRESS)),
                            c.getString(c.getColumnIndex(DataContractor.DataString.DEVICE_NAME)),
                            c.getString(c.getColumnIndex(DataContractor.DataString.DEVICE_PASSWORD)));
                    section_list.add(obj);
                } while (c.moveToNext());

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null) {
                c.close();
            }
        }
        return section_list;
    }

    /**
     * Deletes every event row for every device and leaves the device table untouched.
     */
    public void clearServerDataBase() {
        SQLiteDatabase db = getReadableDatabase();

        db.delete(DataContractor.DataString.DATA_FROM_SERVER, null, null);

    }

    /**
     * Deletes events only for the listed device ids. It builds one placeholder per id, e.g. three
     * ids give IN (?,?,?), so the ids are bound rather than pasted into the SQL. An empty list
     * yields IN (), which matches no rows.
     */
    public void clearServerDataBase(ArrayList<String> serial_id_list) {
        SQLiteDatabase db = getWritableDatabase();

        // one bound placeholder per device id
        String placeholders = TextUtils.join(",", Collections.nCopies(serial_id_list.size(), "?"));
        String query=String.format("DELETE FROM %s WHERE %s IN (%s)", DataContractor.DataString.DATA_FROM_SERVER, DataContractor.DataString.EVENT_DEVICE_ID, placeholders);
        db.execSQL(query, serial_id_list.toArray());
    }

    /**
     * Removes every paired-device row.
     */
    private void clearAllDeviceInfo() {
        SQLiteDatabase db = getReadableDatabase();

        db.delete(DataContractor.DataString.DEVICE_INFO, null, null);

    }

    /**
     * Empties both tables while keeping their schema.
     */
    public void clearAllDbTables() {
        clearServerDataBase();
        clearAllDeviceInfo();
    }

    /**
     * Sets the password on every row whose MAC matches, duplicates included; if nothing matches,
     * nothing changes. The where clause spells the column name out literally, and it must stay
     * equal to DEVICE_MAC_ADDRESS.
     */
    public void updateDevicePassword(String deviceMac, String password) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DataContractor.DataString.DEVICE_PASSWORD,password);
        db.update(DataContractor.DataString.DEVICE_INFO, contentValues, "device_mac_address = ? ", new String[]{deviceMac});
    }

}
