/*
 * Builds an IntentFilter of the five BluetoothLeService actions and registers a new
 * GattUpdateReceiver with the activity. As a Runnable it can be handed to whatever thread must do
 * the registration.
 */
package com.velviria.ckp;

import android.app.Activity;
import android.content.IntentFilter;

/**
 * Registers a {@link GattUpdateReceiver} with the activity for the actions that
 * {@link BluetoothLeService} broadcasts.
 */
public class RegisterReceiverRunnable implements Runnable {
    private Activity m_activity;

    public RegisterReceiverRunnable(Activity activity) {
        m_activity = activity;
    }

    @Override
    public void run() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_WRITE_COMPLETE);
        // Each run registers another receiver, so running it twice would deliver every broadcast
        // twice.
        m_activity.registerReceiver(new GattUpdateReceiver(), intentFilter);
    }
}
