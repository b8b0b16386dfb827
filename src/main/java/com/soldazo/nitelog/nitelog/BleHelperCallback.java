/*
 * Contract through which BluetoothLEHelper reports scan results and GATT events, passing Android's
 * gatt handles, status codes and connection states through unchanged.
 */
package com.soldazo.nitelog.nitelog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

// All callbacks are passed to the top layer to handle
public interface BleHelperCallback {

    void onBleScanStopped();

    void onBleScanResult(BluetoothDevice result);

    /**
     * Receives the helper's own accumulated device list, the same instance getListDevices returns.
     */
    void onBleScanBatchResults(ArrayList<BluetoothDevice> results);

    void onBleScanStarted();

    /**
     * Also called with SCAN_FAILED_INTERNAL_ERROR when no LE scanner is available.
     */
    void onBleScanFailed(int errorCode);

    void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onBleServiceDiscovered(BluetoothGatt gatt, int status);

    void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
