// Stand-in for a vending machine, a BLE device: a peripheral on Robolectric's Bluetooth shadows
// that a running scan finds, that accepts a connection and offers the SPP service, keeps what is
// written to it and notifies text back.
package com.velviria.ckp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

public class VendingMachine {
    public static final String NAME = "VBD-0001";
    public static final String ADDRESS = "00:11:22:33:44:55";

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic data;
    private final BluetoothGattDescriptor notifications;
    private BluetoothGatt gatt;

    /** A machine whose first characteristic is the SPP data channel. */
    public VendingMachine() {
        this(UUID.fromString(Braintree.SPP_CHAN_UUID));
    }

    /** A machine whose first characteristic has the given UUID; the switch comes second. */
    public VendingMachine(UUID firstCharacteristic) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        service = new BluetoothGattService(UUID.fromString(Braintree.ServiceUUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(firstCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifications = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        data.addDescriptor(notifications);
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Advertises to every scan that starts from now on.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    // A central connects: the connection is made a moment later, on the main looper.
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
    }

    /** The text last written to the machine. */
    public String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Notifies text on the data channel, once the central has turned notifications on. */
    public void send(String text) {
        if (Arrays.equals(notifications.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            byte[] value = text.getBytes();
            data.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, value);
        }
    }
}
