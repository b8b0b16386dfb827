/*
 * Test code shapes the device through its public fields, recordNight and confirmOnDevice, and
 * reads back what the app did from received (every frame it wrote, bad ones too) and keys (the key
 * messages 0x61 to 0x67, in order). The connection and each answer are posted to the main looper,
 * so an answer arrives only after the app's onCharacteristicWrite has run and the looper is run.
 */
package com.soldazo.nitelog.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Z1 CPAP device (a device is not rebuilt): it lets the app's own Bluetooth LE code
 * run under Robolectric's Bluetooth shadows. It advertises the service the app scans for, answers
 * connectGatt with that service (a read/notify characteristic with its 0x2902 descriptor and a write
 * characteristic), reads every frame the app writes and answers it from its own state (passcode,
 * serial, firmware, clock, therapy settings, display, stored records) with an ACK
 * {0x06, length, message, data..., checksum} or a NAK {0x15, length, fault, message, checksum},
 * notified through the app's gatt callback. All bytes of a frame sum to 0 modulo 256.
 */
public class Z1Device extends BluetoothGattCallback {

    public static final UUID SERVICE = UUID.fromString("f4f2b816-a092-466e-bc76-320462d6341a");
    static final UUID NOTIFY = UUID.fromString("f4f2b817-a092-466e-bc76-320462d6341a");
    static final UUID WRITE = UUID.fromString("f4f2b818-a092-466e-bc76-320462d6341a");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int ACK = 0x06, NAK = 0x15;
    static final int BAD_CHECKSUM = -2, PASSWORD_DOES_NOT_MATCH = -4, UNKNOWN_MESSAGE = -1;
    public static final int UPLOAD_FAILED = -11, UPLOAD_COMPLETED = -12;

    public final String address = "C0:FF:EE:21:08:01";
    public final String name = "Z1 CPAP";
    public String passcode = "1234";
    public String serial = "Z1A00042";
    public byte[] firmware = {2, 1, 0, 8};
    /** The device clock runs this far from the phone's. */
    public long clockOffsetMillis = 0;
    /** Therapy settings; pressures in tenths of cmH2O, ramp time in minutes. */
    public int treatmentMode = 0, breatheMode = 0, cpapPressure = 100, apapMaxPressure = 150, apapMinPressure = 60;
    public int rampTime = 15, rampStartPressure = 45, autoStart = 0;
    /** Display state: therapy on, battery bars, mains power. */
    public boolean running = false, acPower = true;
    public int batteryBars = 3;
    /** The fault a record upload ends with. */
    public int uploadResult = UPLOAD_COMPLETED;
    /** Each 16-byte record, as stored: type, 16, six slot values, month, day, year-2000, h, min, s, two spare bytes. */
    public final List<byte[]> records = new ArrayList<>();
    public final List<byte[]> received = new ArrayList<>();
    public final List<Integer> keys = new ArrayList<>();

    private String newPasscode;
    private int resetStatus;
    private long resetDeadline;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** Makes the phone Bluetooth LE capable and puts the device in its range, advertising. */
    public Z1Device(Context context) {
        this.context = context;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        data.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return data.array();
    }

    /** A phone's connectGatt reaches the device: it offers its service and takes the link. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt link = shadowOf(gatt);
        app = link.getGattCallback();
        link.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(notify);
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
                link.notifyConnection(address);
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ShadowBluetoothManager.reset();
        }
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        app.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] frame = characteristic.getValue().clone();
        app.onCharacteristicWrite(gatt, characteristic, status);
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer(frame);
            }
        });
    }

    /** Sends one frame to the phone as it is. */
    public void notifyFrame(byte[] frame) {
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify);
    }

    private void reply(int first, int... rest) {
        byte[] frame = new byte[rest.length + 3];
        frame[0] = (byte) first;
        frame[1] = (byte) frame.length;
        int sum = first + frame.length;
        for (int i = 0; i < rest.length; i++) {
            frame[i + 2] = (byte) rest[i];
            sum += rest[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        notifyFrame(frame);
    }

    private void ack(int message, int... data) {
        int[] rest = new int[data.length + 1];
        rest[0] = message;
        System.arraycopy(data, 0, rest, 1, data.length);
        reply(ACK, rest);
    }

    private void nak(int fault, int message) {
        reply(NAK, fault, message);
    }

    private void answer(byte[] frame) {
        received.add(frame);
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        int message = frame[0] & 0xFF;
        if ((sum & 0xFF) != 0) {
            nak(BAD_CHECKSUM, message);
            return;
        }
        long now = SystemClock.uptimeMillis();
        switch (message) {
            case 0x6C:
                if (text(frame).equals(passcode)) ack(message);
                else nak(PASSWORD_DOES_NOT_MATCH, message);
                break;
            case 0x69:
                newPasscode = text(frame);
                resetStatus = running ? 4 : 1;
                resetDeadline = now + 20000;
                ack(message);
                break;
            case 0x6A:
                if (resetStatus == 1 && now >= resetDeadline) resetStatus = 2;
                ack(message, resetStatus, (int) Math.max(0, (resetDeadline - now + 999) / 1000));
                break;
            case 0x37:
                ack(message, firmware[0], firmware[1], firmware[2], firmware[3]);
                break;
            case 0x33:
                byte[] id = serial.getBytes(StandardCharsets.US_ASCII);
                ack(message, id[0], id[1], id[2], id[3], id[4], id[5], id[6], id[7]);
                break;
            case 0x3F:
                Calendar clock = Calendar.getInstance();
                clock.setTimeInMillis(System.currentTimeMillis() + clockOffsetMillis);
                ack(message, clock.get(Calendar.YEAR) - 2000, clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH),
                        clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND));
                break;
            case 0x22:
                clockOffsetMillis = time(frame[2], frame[3], frame[4], frame[5], frame[6], frame[7]) - System.currentTimeMillis();
                ack(message);
                break;
            case 0x60:
                ack(message, 1, pressure(), rampTime > 0 ? 1 : 0, Math.min(5, rampTime / 10), rampTime > 0 ? 1 : 0,
                        rampTime, 1, batteryBars, acPower ? 1 : 0);
                break;
            case 0x68:
                byte[] heading = String.format("%-8s", running ? (treatmentMode == 1 ? "APAP" : "CPAP") : "STANDBY")
                        .getBytes(StandardCharsets.US_ASCII);
                ack(message, 1, heading[0], heading[1], heading[2], heading[3], heading[4], heading[5], heading[6], heading[7],
                        0, 0, 1, 1, 0);
                break;
            case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x66: case 0x67:
                keys.add(message);
                if (message == 0x61) running = !running;
                if (message == 0x63) cpapPressure = Math.min(200, cpapPressure + 5);
                if (message == 0x65) cpapPressure = Math.max(40, cpapPressure - 5);
                ack(message);
                break;
            case 0x71:
                ack(message, treatmentMode, 0);
                break;
            case 0x72:
                breatheMode = frame[2];
                ack(message);
                break;
            case 0x73:
                ack(message, breatheMode);
                break;
            case 0x75:
                ack(message, cpapPressure, 0);
                break;
            case 0x77:
                ack(message, apapMaxPressure, 0);
                break;
            case 0x79:
                ack(message, apapMinPressure, 0);
                break;
            case 0x7A:
                rampTime = frame[2] & 0xFF;
                ack(message);
                break;
            case 0x7B:
                ack(message, rampTime);
                break;
            case 0x7C:
                rampStartPressure = frame[2] & 0xFF;
                ack(message);
                break;
            case 0x7D:
                ack(message, rampStartPressure);
                break;
            case 0xCB:
                autoStart = frame[2];
                ack(message);
                break;
            case 0xCC:
                ack(message, autoStart);
                break;
            case 0x98:
                upload(frame);
                break;
            default:
                nak(UNKNOWN_MESSAGE, message);
        }
    }

    private int pressure() {
        return treatmentMode == 1 ? apapMinPressure : cpapPressure;
    }

    /** The user confirms the new passcode on the device while it counts down. */
    public void confirmOnDevice() {
        if (resetStatus == 1) {
            passcode = newPasscode;
            resetStatus = 5;
        }
    }

    /** Sends every stored record newer than the date asked for (all of them for zeros), then the end of the upload. */
    private void upload(byte[] request) {
        boolean all = request[2] == 0 && request[3] == 0 && request[4] == 0;
        long since = all ? Long.MIN_VALUE : time(request[2], request[3], request[4], request[5], request[6], request[7]);
        if (uploadResult == UPLOAD_COMPLETED) {
            for (byte[] record : records) {
                if (time(record[10], record[8], record[9], record[11], record[12], record[13]) > since) {
                    int[] data = new int[record.length];
                    for (int i = 0; i < record.length; i++) data[i] = record[i];
                    ack(0x98, data);
                }
            }
        }
        nak(uploadResult, 0x98);
    }

    /** Records a night of therapy with the current settings: its start, then each hour's sleep, AH and pressure slots. */
    public void recordNight(Calendar start, int hours) {
        byte[] treatment = record(4, start, treatmentMode, breatheMode, cpapPressure, apapMaxPressure, apapMinPressure, 0);
        treatment[14] = (byte) rampTime;
        treatment[15] = (byte) rampStartPressure;
        records.add(treatment);
        for (int hour = 1; hour <= hours; hour++) {
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.HOUR_OF_DAY, hour);
            records.add(record(1, end, 10, 10, 10, 10, 10, 10));
            records.add(record(2, end, 0, 1, 0, 0, 2, 0));
            int p = pressure();
            records.add(record(3, end, p, p, p, p, p, p));
        }
    }

    private static byte[] record(int type, Calendar at, int... slots) {
        byte[] record = new byte[16];
        record[0] = (byte) type;
        record[1] = 16;
        for (int i = 0; i < 6; i++) record[2 + i] = (byte) slots[i];
        record[8] = (byte) (at.get(Calendar.MONTH) + 1);
        record[9] = (byte) at.get(Calendar.DAY_OF_MONTH);
        record[10] = (byte) (at.get(Calendar.YEAR) - 2000);
        record[11] = (byte) at.get(Calendar.HOUR_OF_DAY);
        record[12] = (byte) at.get(Calendar.MINUTE);
        record[13] = (byte) at.get(Calendar.SECOND);
        return record;
    }

    private static long time(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + (year & 0xFF), month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    private static String text(byte[] frame) {
        return new String(frame, 2, 8, StandardCharsets.UTF_8).trim();
    }
}
