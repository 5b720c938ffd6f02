/*
 * Forwards the five GATT broadcast actions to native callbacks and ignores all others. Four of
 * them become fixed status strings through onReceiveUpdate. The data-available action passes its
 * string extra to onReceiveBleRxData.
 */
package com.velviria.ckp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This extends {@link BroadcastReceiver} class and forwards the GATT broadcasts it receives
 * to the native side.
 */
public class GattUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() may return null; calling equals on the constant strings then matches
        // nothing, so the intent is ignored.
        final String action = intent.getAction();
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            Log.d("GattUpdateReceiver", "ACTION_GATT_CONNECTED");
            NativeFunctions.onReceiveUpdate("Connected");
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            Log.d("GattUpdateReceiver", "ACTION_GATT_DISCONNECTED");
            NativeFunctions.onReceiveUpdate("Disconnected");

        } else if ("com.example.bluetooth.le.ACTION_WRITE_COMPLETE".equals(action)) {
            Log.d("GattUpdateReceiver", "ACTION_WRITE_COMPLETE");
            NativeFunctions.onReceiveUpdate("Write complete");

        }else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            Log.d("GattUpdateReceiver", "ACTION_GATT_SERVICES_DISCOVERED");
            NativeFunctions.onReceiveUpdate("Services Discovered");

        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            Log.d("GattUpdateReceiver", "ACTION_DATA_AVAILABLE");
            // getStringExtra returns null when the extra is missing or not a String, and that null
            // is forwarded to the native side.
            String readData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            NativeFunctions.onReceiveBleRxData(readData);
        }
    }
}
