/*
 * Holds one stored event: its raw byte frame, type, source device id and time. Bytes 2 through 7
 * of the frame are decoded into six unsigned values, and the time is kept both as a millisecond
 * count and as a Calendar in the default time zone. LocalHelper builds one of these for each
 * database row it reads, and reads the raw bytes, type, time and id back out to store it.
 */
package com.soldazo.nitelog.database;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class GraphModel implements Serializable {

    private byte[] bytesArray;
    private int[] dataArray;
    private String deviceId;
    private int eventType;
    private Calendar dateTimeCalendar;
    private long eventDateTimestampMs;
    public GraphModel(byte[] data, int type, long dateTime, String deviceId) {

        this.deviceId=deviceId;
        initializeGraphModel(data, type, dateTime);
    }

    private void initializeGraphModel(byte[] data, int type, long dateTime){
        bytesArray = data;
        eventType = type;


        dataArray = new int[6];
        // Java bytes are signed, so adding 256 to a negative one gives its unsigned value, e.g.
        // -56 becomes 200. The frame needs at least 8 bytes, or this loop throws.
        for(int ind=2; ind<8; ind++)
        {
            dataArray[ind-2]=bytesArray[ind];
            if(dataArray[ind-2]<0)
                dataArray[ind-2]+=256;
        }

        Date thisDate = new Date();
        thisDate.setTime(dateTime);
        dateTimeCalendar = Calendar.getInstance();
        dateTimeCalendar.setTime(thisDate);

        eventDateTimestampMs = dateTime;
    }


    public Calendar getEventDateTimeCalendar(){ return dateTimeCalendar;}

    public int getEventType(){ return eventType;}

    public String getDeviceId(){ return deviceId;}

    public long getEventDateTimestampMs(){ return  eventDateTimestampMs;}

    public int[] getDataArray(){
        return dataArray;
    }

    public byte[] getBytesArray(){
        return bytesArray;
    }

}
