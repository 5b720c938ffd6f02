/*
 * Holds one GATT connection and turns each of its events into a broadcast intent. A client binds
 * through LocalBinder, calls initialize() for the adapter, then connect(address). The connected
 * callback starts service discovery itself, so a services-discovered broadcast always follows the
 * connected one. After discovery the client reads the services, enables notifications on a
 * characteristic and writes to it. Write completions and notified values come back as
 * ACTION_WRITE_COMPLETE and ACTION_DATA_AVAILABLE. mBluetoothGatt is shared by every method after
 * connect, so connect() must run before disconnect, the service list, notifications or writes.
 */
package com.velviria.ckp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Service that holds the GATT connection to the BLE device and broadcasts what happens on it.
 * {@link GattUpdateReceiver} passes the broadcasts on to the native side.
 */
public class BluetoothLeService extends Service {

    /**
     * These action names are exactly the filter RegisterReceiverRunnable builds from these fields,
     * so an action added here reaches no receiver until it is added there too.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_WRITE_COMPLETE = "com.example.bluetooth.le.ACTION_WRITE_COMPLETE";
    /**
     * Set only on ACTION_DATA_AVAILABLE intents, where it holds the notified value as text.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Client Characteristic Configuration descriptor: the device notifies a characteristic only
     * after this is written.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One binder for every bind, so each client that binds reaches this same service instance
     * through getService().
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until connect() runs, and replaced by each later connect().
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service object through
         * the binder.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Turns each GATT event into the broadcast that GattUpdateReceiver reads.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState chooses the broadcast; intermediate states such as connecting or
            // disconnecting send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("BluetoothLeService", "Connected to GATT server, starting service discovery");
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery is started here, after the connected broadcast has gone out, which
                // gives listeners "Connected" before "Services Discovered".
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("BluetoothLeService", "Disconnected from GATT server");
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Sent for any status value; listeners are expected to call getSupportedGattServices()
            // only after this arrives.
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The intent carries neither the characteristic nor the status, so a receiver cannot
            // tell which write finished or whether it succeeded.
            sendBroadcast(new Intent(ACTION_WRITE_COMPLETE));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The reverse of SPP_SendData(), which sends the text's bytes in the default charset.
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Decodes in the platform default charset; for example the bytes of "VENDED 12" come
            // back as the string "VENDED 12".
            intent.putExtra(EXTRA_DATA, new String(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    /**
     * Gets the adapter through BluetoothManager. Returns false when the device has none.
     */
    public boolean initialize() {
        // BLUETOOTH_SERVICE resolves to a BluetoothManager, hence the cast.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Callers must check this result, because connect() goes through mBluetoothAdapter.
        return mBluetoothAdapter != null;
    }

    // The result arrives in mGattCallback, which broadcasts it.
    public void connect(String address) {
        Log.d("BluetoothLeService", "connect() - " + address);
        // autoConnect is false, so this is one direct attempt. getRemoteDevice throws
        // IllegalArgumentException if the address is not of the form "00:11:22:33:44:55".
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        // Ends the link but keeps mBluetoothGatt; the disconnected callback then broadcasts
        // ACTION_GATT_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Empty until discovery has finished, so call it after ACTION_GATT_SERVICES_DISCOVERED.
        return mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // This only changes the local setting; the device starts notifying after the descriptor
        // write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without the configuration descriptor gets only the local setting and no
        // write.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write completes asynchronously, and no broadcast reports it because
            // onDescriptorWrite is not overridden.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value must already be set on the characteristic; completion comes back as
        // ACTION_WRITE_COMPLETE.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
