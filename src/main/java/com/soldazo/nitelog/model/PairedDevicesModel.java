/*
 * Serializable, read-only record of a paired peripheral's MAC address, display name and password,
 * fixed at construction.
 */
package com.soldazo.nitelog.model;

import java.io.Serializable;

public class PairedDevicesModel implements Serializable {

    String deviceMacAddress;
    String deviceName;
    String password = "";

    /**
     * Password stays an empty string here, while the MAC and name are stored exactly as given,
     * null included.
     */
    public PairedDevicesModel(String deviceMacAddress, String deviceName) {
        this.deviceMacAddress = deviceMacAddress;
        this.deviceName = deviceName;
    }

    public PairedDevicesModel(String deviceMacAddress, String deviceName, String password) {
        this.deviceMacAddress = deviceMacAddress;
        this.deviceName = deviceName;
        this.password = password;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPassword() {
        return password;
    }
}
