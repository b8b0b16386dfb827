/*
 * Serializable value object for one received record: the raw payload, its timestamp, an event type
 * code and its display name, plus an optional device id. Every field starts as an empty string, so
 * anything a constructor skips reads as "" rather than null.
 */
package com.soldazo.nitelog.model;

import java.io.Serializable;

public class DataSyncModel implements Serializable {

    String receivedData = "";
    String dateTime = "";
    String sEventTypeName = "";
    String deviceId="";

    /**
     * Only the payload and the device id can change after construction.
     */
    public void setReceivedData(String receivedData) {
        this.receivedData = receivedData;
    }

    String eventType = "";

    /**
     * Leaves deviceId as "" until setDeviceId is called.
     */
    public DataSyncModel(String receivedData, String dateTime, String eventType, String sEventTypeName) {
        this.receivedData = receivedData;
        this.dateTime = dateTime;
        this.eventType = eventType;
        this.sEventTypeName = sEventTypeName;
    }

    public DataSyncModel(String receivedData, String dateTime, String eventType, String sEventTypeName,String deviceId) {
        this.receivedData = receivedData;
        this.dateTime = dateTime;
        this.eventType = eventType;
        this.sEventTypeName = sEventTypeName;
        this.deviceId= deviceId;
    }

    public String getReceivedData() {
        return receivedData;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getEventType() {
        return eventType;
    }

    public String getsEventTypeName() {
        return sEventTypeName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
