package com.velviria.ckp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import java.util.List;

/**
 * Scans for BLE devices and sends every scan result right away to the native side as JSON,
 * letting the UI deal with it.
 */
public class ScanDevice {

    public static Pubnub pubnub;
    /**
     * In milliseconds: every started scan is stopped after 10 seconds.
     */
    private final static long SCAN_PERIOD = 10000;  //Set the Scan Timer period
    private Handler mHandler;
    private boolean mScanning;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private Activity m_activity;
    /**
     * Reused for every single scan result, so it always holds the most recent device.
     */
    public DeviceBle dble;

    /**
     * Initialize {@link BluetoothAdapter}
     * @param activity
     * @param bluetoothAdapter
     */
    public ScanDevice(Activity activity, BluetoothAdapter bluetoothAdapter){
        m_activity = activity;
        mBluetoothAdapter = bluetoothAdapter;
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Handler() binds to the current thread's looper. Construct this on a thread that has one,
        // because the stop timer runs there.
        mHandler = new Handler();
        dble = new DeviceBle();
    }

    // Callback when a PubNub message is received:
    protected Callback mPubNubCallback = new Callback() {
        @Override
        public void successCallback(String channel, Object message) {

            ObjectMapper objectMapper = new ObjectMapper();
            try {
                String devValue = objectMapper.writeValueAsString(dble);
                NativeFunctions.onReceiveBleDevice(devValue);
            }catch(JsonProcessingException e){}
        }
    };

    /**
     * This is the Callback function that handles the scan results received.
     * We just call the Java to Qt binding function to let UI do its job
     */
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.d("ScanDevice", "onScanResult");
                    // Overwrites the shared dble. getName() may return null for a device that
                    // advertises no name.
                    dble.setDeviceName(result.getDevice().getName());
                    dble.setDeviceAddress(result.getDevice().getAddress());

                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        String devValue = objectMapper.writeValueAsString(dble);
                        NativeFunctions.onReceiveBleDevice(devValue);
                    }catch(JsonProcessingException e){}
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log.d("ScanDevice", "onBatchScanResults: " + results.size()
                            + " results");
                    for (ScanResult result : results) {
                        // A new object for each result, so every batch entry is serialized on its
                        // own.
                        DeviceBle dble = new DeviceBle();
                        dble.setDeviceName(result.getDevice().getName());
                        dble.setDeviceAddress(result.getDevice().getAddress());

                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            String devValue = objectMapper.writeValueAsString(dble);
                            NativeFunctions.onReceiveBleDevice(devValue);
                        }catch(JsonProcessingException e){}
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.w("ScanDevice", "LE Scan Failed: " + errorCode);
                    NativeFunctions.onReceiveBleError("LE Scan Failed: " + errorCode);
                }
            };


    // Starts a time-limited LE scan, or stops the running one
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.d("ScanDevice", "Trying to start Le Scan");
            // Stops scanning after a pre-defined scan period. An earlier scan's pending stop is
            // dropped, so it cannot end this scan early.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothLeScanner.stopScan(mLeScanCallback);

                    NativeFunctions.onReceiveUpdate("Scan Complete");

                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothLeScanner.startScan(mLeScanCallback);

        } else {
            Log.d("ScanDevice", "Trying to stop Le Scan");
            // The pending stop is not cancelled, so "Scan Complete" is still reported later unless a
            // new scan starts first.
            mScanning = false;
            mBluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

}
