/*
 * Singleton wrapper around the Android BLE stack that scans for peripherals, connects to one
 * device at a time over GATT and exchanges data through one readable and one writable
 * characteristic. A scan runs for SCAN_PERIOD milliseconds under a main-looper timer,
 * de-duplicating results by MAC address into aDevices and reporting each new device to the
 * registered BleHelperCallback. connect opens a GATT client, and the connection callback starts
 * service discovery. write, read and turnOnNotification work only after findService has picked
 * characteristics from a discovered service list. Every GATT event goes to the callback from the
 * latest scanLeDevice or started connect, and a disconnect event closes the GATT handle so a new
 * connect can proceed.
 */
package com.soldazo.nitelog.nitelog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements Handler.Callback so the BLE-Worker handler delivers its messages to handleMessage.
 */
public class BluetoothLEHelper  implements Handler.Callback{

    private static final String TAG = "BluetoothLEHelper";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan duration in milliseconds, 500 by default; static, so one value is shared by every
     * caller.
     */
    private static long SCAN_PERIOD = 500;
    /**
     * Static flag set when a scan starts and cleared by the timed stop or an explicit stop.
     */
    private static boolean mScanning = false;
    /**
     * An empty string here means scans run unfiltered; setFilterService replaces both this and the
     * filter list.
     */
    private static String FILTER_SERVICE = "f4f2b816-a092-466e-bc76-320462d6341a"; // service uuid to filter

    /**
     * Replaced by each scanLeDevice call and by each connect that starts a connection, so all
     * events go to the latest registrant.
     */
    private BleHelperCallback bleCallback;
    /**
     * Main-thread handler used only to schedule the end of a scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Devices found during the current scan, unique by MAC address; emptied at the start of every
     * scanLeDevice call. getListDevices and onBleScanBatchResults hand out this same list.
     */
    private ArrayList<BluetoothDevice> aDevices = new ArrayList<BluetoothDevice>();

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static BluetoothLEHelper localInstance = null;

    private Context appContext;
    private List<ScanFilter> scanFiltersList;
    private ScanSettings scanSettings;
    /**
     * The helper's own connection states, separate from BluetoothProfile's codes; only the GATT
     * callback changes mConnectionState.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Device last resolved from a MAC address by connect(String).
     */
    private BluetoothDevice mBleDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by findService, null before that and again after closeBluetooth; while null, read and
     * write return false.
     */
    private BluetoothGattCharacteristic mReadNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteNotifyCharacteristic;
    private BluetoothManager mBluetoothManager;
    /**
     * Client Characteristic Configuration descriptor (0x2902), written by turnOnNotification to
     * switch notifications on.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = convertFromInteger(0x2902);
    private PreferenceFile preferenceFile = PreferenceFile.getInstance();

    /**
     * Handler on the BLE-Worker thread; its messages reach handleMessage.
     */
    Handler bleGattHandler;
    HandlerThread gattHandlerThread;

    /**
     * Without the BLE feature the body is skipped, so the context, manager, adapter, filter list
     * and worker thread all stay null.
     */
    private BluetoothLEHelper(Context _appContext) {
        if (_appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        appContext = _appContext;
        mBluetoothManager =  (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Asks the system to switch Bluetooth on; this completes asynchronously, so the LE scanner
        // may still be missing right after construction.
        mBluetoothAdapter.enable();

        // The filter list is built here and again by setFilterService.
        scanFiltersList = new ArrayList<ScanFilter>();
        if(!FILTER_SERVICE.isEmpty())
        {
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(FILTER_SERVICE)).build();
            scanFiltersList.add(scanFilter);
        }

        // Low-latency mode gives the fastest discovery at the highest power cost.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        gattHandlerThread = new HandlerThread("BLE-Worker");
        gattHandlerThread.start();
        bleGattHandler = new Handler(gattHandlerThread.getLooper(),this);
         }
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static BluetoothLEHelper getInstance(Context _appContext)
    {
        if(localInstance ==null)
        {
            localInstance = new BluetoothLEHelper(_appContext);
        }
        return localInstance;
    }

    public List<BluetoothDevice> getConnectedDevices()
    {
       // Asks the system for GATT-connected devices instead of using this helper's own connection
       // state.
       return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * With enable true, starts a scan that stops itself after SCAN_PERIOD ms and reports
     * onBleScanStarted, then onBleScanStopped. With false, it stops at once. Either way the
     * callback is replaced and the device list emptied, so after a manual stop getListDevices
     * returns nothing.
     */
    public void scanLeDevice(final boolean enable,BleHelperCallback _bleCallback) {
        bleCallback = _bleCallback;
        // A stop still pending from an earlier scan would end this one early.
        mHandler.removeCallbacksAndMessages(null);
        aDevices.clear();

        if (enable) {
            // While the adapter is off (or still turning on) there is no scanner to start.
            if (mBluetoothAdapter.getBluetoothLeScanner() == null) {
                bleCallback.onBleScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            mScanning = true;
            // Scheduled before the scan starts: with the default 500 ms, a scan begun at t=0 is
            // stopped at t=500, and the stop runs on the main thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                    bleCallback.onBleScanStopped();
                }
            }, SCAN_PERIOD);
            // An empty filter list, left after setFilterService got an empty string, falls back to
            // an unfiltered scan.
            if(scanFiltersList.size() >0)
            {
                // filtered scan
                mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFiltersList, scanSettings, mLeScanCallback);
            }
            else {
                // default scan
                mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
            }
            // Reported once startScan returns; a start failure arrives separately through
            // onScanFailed.
            bleCallback.onBleScanStarted();
        } else {
            mScanning = false;
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
            bleCallback.onBleScanStopped();
        }
    }

    public ArrayList<BluetoothDevice> getListDevices()
    {
        return aDevices;
    }

    /**
     * @param device
     * @param _bleCallback connect to device
     * @return
     */
    public boolean connect(BluetoothDevice device,BleHelperCallback _bleCallback) {
        // Starts a connection only when no GATT handle exists and the helper is not connected;
        // otherwise it returns false and keeps the old callback. True means an attempt began, not
        // that the link is up; STATE_CONNECTED arrives later through onBleConnectionStateChange.
        boolean result = false;
        if (mBluetoothGatt == null && !isConnected()) {
            bleCallback = _bleCallback;
            // autoConnect false asks for a direct connection to this device instead of waiting for
            // it in the background.
            mBluetoothGatt = device.connectGatt(appContext, false, mGattCallback);
            // Requests a 251-byte MTU straight after opening the client; any result comes back
            // through onMtuChanged.
            mBluetoothGatt.requestMtu(251);

            result = true;
            Log.d(TAG,"Trying to create a new connection.");
        }
        return result;
    }

    /**
     * @param address
     * @param _bleCallback connect by a mac address
     * @return
     */
    public boolean connect(final String address, BleHelperCallback _bleCallback) {
        // A null address returns false without touching the current connection; getRemoteDevice
        // throws IllegalArgumentException for a malformed MAC string.
        if (address == null) {
            Log.w(TAG, "Connect was given unspecified address.");
            return false;
        }

        mBleDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBleDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        boolean result = connect(mBleDevice,_bleCallback);
        if (result)
        {
            Log.d(TAG,"Trying to create a new connection.");
            // Saved only when an attempt actually started, so a refused call leaves the stored MAC
            // unchanged.
            preferenceFile.saveData(appContext, SharedPreferenceKey.DEVICE_MAC_ADDRESS,address);
        }

        return result;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt,
     * int, int)} callback.
     */
    public void disconnectBluetooth() {
        if (mBluetoothGatt == null) {
            return;
        }
        int profileState = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(),BluetoothProfile.GATT);
        // Skips the request when the system already reports the link disconnected or
        // disconnecting. The GATT handle itself is closed later, once the callback sees
        // STATE_DISCONNECTED.
        if(profileState != BluetoothProfile.STATE_DISCONNECTED && profileState != BluetoothProfile.STATE_DISCONNECTING)
            {mBluetoothGatt.disconnect();
            Log.d(TAG,"Disconnecting...");}
    }

    /**
     * Releases the GATT resources once the device is no longer connected.
     */
    private void closeBluetooth() {
        if (mBluetoothGatt == null) {
            return;
        }


        // Does nothing while mConnectionState is connected, which is why onConnectionStateChange
        // marks the state disconnected before calling here.
        if(!isConnected())
        {
            mBluetoothGatt.close();
            // Clearing the handle is what lets connect(BluetoothDevice) open a new one.
            mBluetoothGatt = null;
            mReadNotifyCharacteristic = null;
            mWriteNotifyCharacteristic = null;
            Log.d(TAG,"Closing...");
        }
    }

    /**
     * Reports whether the GPS location provider is enabled, and false when the location service is
     * absent.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) appContext
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns false when findService chose no writable characteristic or either step fails. True
     * only means the write was queued; completion is reported through onBleWrite.
     */
    public boolean write(byte[] aBytes)
    {
        boolean result = false;
        if(mWriteNotifyCharacteristic != null)
        {
            result = mWriteNotifyCharacteristic.setValue(aBytes);
            if(result)
            {
                result = mBluetoothGatt.writeCharacteristic(mWriteNotifyCharacteristic);
            }
        }
        return result;
    }

    /**
     * Same flow as write(byte[]), with setValue converting the string to the characteristic's
     * bytes.
     */
    public boolean write(String aData)
    {
        boolean result = false;
        if(mWriteNotifyCharacteristic != null)
        {
            result = mWriteNotifyCharacteristic.setValue(aData);
            if(result)
            {
                result = mBluetoothGatt.writeCharacteristic(mWriteNotifyCharacteristic);
            }
        }
        return result;
    }

    /**
     * Requests a read of the characteristic findService chose; the value arrives later through
     * onBleRead, and false means no characteristic or a refused request.
     */
    public boolean read()
    {
        boolean result = false;
        if(mReadNotifyCharacteristic != null)
        {
            result = mBluetoothGatt.readCharacteristic(mReadNotifyCharacteristic);
        }
        return result;
    }

    /**
     * Get BLE GATT services and get characteristics from them
     *
     * @param gattServices
     * @return if find characteristic @text true or @text false;
     */
    public boolean findService(List<BluetoothGattService> gattServices) {
        String uuid;
        int charaProp;
        List<BluetoothGattCharacteristic> gattCharacteristics;
        // Both are reset first, so a service list lacking either kind leaves that one null and the
        // method returns false.
        mReadNotifyCharacteristic = null;
        mWriteNotifyCharacteristic = null;

        Log.i(TAG, "GATT services count is: " + gattServices.size());
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            gattCharacteristics = gattService.getCharacteristics();
            Log.i("GATT SVC:", gattService.getUuid().toString());
            Log.i(TAG, "GATT chr. count is:" + gattCharacteristics.size());
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charaProp = gattCharacteristic.getProperties();
                // Each match overwrites the previous one, so the last match in list order wins:
                // readable R1 in the first service and R2 in the second leaves R2 selected.
                // Writable characteristics follow the same rule.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i("READ_CHR", uuid);
                    mReadNotifyCharacteristic = gattCharacteristic;
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i("WRITE_CHR", uuid);
                    mWriteNotifyCharacteristic = gattCharacteristic;

                }

                // Write-without-response, notify and indicate properties are only logged and never
                // select a characteristic.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i("WNR_CHR", uuid);
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i("NOT_CHR", uuid);
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i("IND_CHR", uuid);
                }
            }
        }
        // True only when both kinds were found; they may be the same characteristic if it has both
        // properties.
        return mWriteNotifyCharacteristic != null && mReadNotifyCharacteristic != null;
    }



    /**
     *
     * @return if bluetooth is connected or not.
     */
    public boolean isConnected() {
        // Reflects the last connected or disconnected event from the GATT callback, not a live
        // query.
        return  (mConnectionState == STATE_CONNECTED);
    }
    /**
     *
     * @return if local Device is scanning of not.
     */
    public boolean isScanning() {
        return mScanning;
    }

    /**
     * @param scanPeriod
     *
     * set scanPeriod in milliseconds;
     */
    public void setScanPeriod(int scanPeriod) {
        // Applies from the next scanLeDevice; a running scan keeps the stop time already
        // scheduled.
        SCAN_PERIOD = scanPeriod;
    }

    /**
     * @return the scan time periods set.
     * scan default 500ms
     */
    public long getScanPeriod() {
        return SCAN_PERIOD;
    }

    /**
     * @param filterService
     *
     * service uuid used to filter the scanned devices.
     */
    public void setFilterService(String filterService)
    {
        // ParcelUuid.fromString throws IllegalArgumentException on a malformed UUID; an empty
        // string leaves the list empty, so the next scan is unfiltered.
        FILTER_SERVICE = filterService;
        scanFiltersList.clear();
        if (!FILTER_SERVICE.isEmpty())
            scanFiltersList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(FILTER_SERVICE)).build());
    }

    public BluetoothGattCallback getGattCallback() {
        // Returns the callback that forwards GATT events to bleCallback.
        return mGattCallback;
    }

    /**
     * Requires findService to have chosen a readable characteristic that has a 0x2902 descriptor.
     * setCharacteristicNotification only enables local delivery; writing ENABLE_NOTIFICATION_VALUE
     * to the descriptor is what makes the peripheral send notifications, which then arrive through
     * onBleCharacteristicChange.
     */
    public void turnOnNotification()
    {
        BluetoothGattDescriptor descriptor = mReadNotifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        mBluetoothGatt.setCharacteristicNotification(mReadNotifyCharacteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    //----------------------------------CALLBACKs--------------------------------
    // Device scan callback.
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                // Reports a device only the first time its MAC address is seen in this scan, and
                // later advertisements from it are ignored. The loop has no early exit, so every
                // stored entry is compared.
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    if (aDevices.size() > 0) {
                        boolean isNewItem = true;
                        for (int i = 0; i < aDevices.size(); i++) {

                            if (aDevices.get(i).getAddress().equals(result.getDevice().getAddress())) {
                                isNewItem = false;

                            }
                        }
                        if (isNewItem) {
                            aDevices.add(result.getDevice());
                            bleCallback.onBleScanResult(result.getDevice());
                        }

                    } else {
                        aDevices.add(result.getDevice());
                        bleCallback.onBleScanResult(result.getDevice());
                    }

                }

                // Forwards the accumulated de-duplicated list, not the batch passed in.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    bleCallback.onBleScanBatchResults(aDevices);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    bleCallback.onBleScanFailed(errorCode);
                }
            };

    // Device connect callback.
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // Runs the helper's own bookkeeping first and then forwards every state to the
                // caller, connecting and disconnecting included.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // On connect, service discovery starts at once, and its result reaches the
                    // caller through onBleServiceDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        Log.i(TAG, "STATE_CONNECTED, Starting discovery.");
                        mBluetoothGatt.discoverServices();
                        mConnectionState = STATE_CONNECTED;

                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The state is set before closeBluetooth because that method closes the
                        // handle only when not connected; in the reverse order mBluetoothGatt
                        // would stay set and block new connects.
                        mConnectionState = STATE_DISCONNECTED;
                        closeBluetooth();
                        Log.i(TAG, "STATE_DISCONNECTED");

                    }
                    bleCallback.onBleConnectionStateChange(gatt, status,newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    bleCallback.onBleServiceDiscovered(gatt,status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    bleCallback.onBleWrite(gatt,characteristic,status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    bleCallback.onBleRead(gatt,characteristic,status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    bleCallback.onBleCharacteristicChange(gatt, characteristic);
                }

                // Carries the outcome of the MTU request made in connect.
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

                    bleCallback.onMtuChanged(gatt, mtu, status);
                }
            };





    // Builds a full 128-bit UUID from a 16-bit Bluetooth SIG assigned number
    private static UUID convertFromInteger(int i) {
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        long value = i & 0xFFFFFFFF;
        // For 0x2902, the value shifted 32 bits left is 0x0000290200000000, and OR with MSB gives
        // 0x0000290200001000, so the result is 00002902-0000-1000-8000-00805f9b34fb.
        return new UUID(MSB | (value << 32), LSB);
    }

    /**
     * Returning false handles no message here and leaves each one to the worker Handler's default
     * handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
