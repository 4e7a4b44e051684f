package com.elmeto.cowgirl.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the motor device, for the tests. Through Robolectric's Bluetooth shadows it
 * advertises its name, accepts the GATT connection, offers a service with the writable
 * characteristic, records every value written to it, can reject writes or have them refused before
 * they start, and can drop the link. It computes nothing for the app.
 */
public class DeviceStandIn {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final UUID SERVICE = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");

    /** Every value written to the characteristic, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private volatile BluetoothGatt gatt;
    private final AtomicInteger rejections = new AtomicInteger();

    public DeviceStandIn(BluetoothAdapter adapter, String name) {
        this.adapter = adapter;
        this.name = name;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises the name to the scans running now and to every later scan. */
    public void advertise() {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Answers the next writes with a failure status; they are still recorded. */
    public void rejectWrites(int count) {
        rejections.set(count);
    }

    /** Has the stack refuse to start every later write, as Android does while it is busy. */
    public void refuseWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
    }

    /** Drops the link, as the device does when it is switched off. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.setRequestConnectionPriorityResult(true);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
                boolean reject = rejections.getAndUpdate(n -> Math.max(n - 1, 0)) > 0;
                app.onCharacteristicWrite(g, c, reject ? BluetoothGatt.GATT_FAILURE : status);
            }
        });
        gatt = newGatt;
        shadow.notifyConnection(ADDRESS);
    }
}
