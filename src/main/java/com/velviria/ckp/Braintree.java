/*
 * A Qt activity that holds the Bluetooth LE state for the native side and reports progress and
 * errors back through NativeFunctions callbacks rather than return values. onCreate gets the
 * adapter and registers a broadcast receiver. onStart binds BluetoothLeService, whose instance
 * arrives later in mServiceConnection. onResume either asks the user to turn Bluetooth on or
 * creates or restarts the ScanDevice scanner. The native side drives scanning and connecting
 * through the public methods, and setDevAddress must run before connectToDevice because the
 * connect call uses the stored address. The constructor stores the instance statically so the
 * static notify can reach a Context.
 */
package com.velviria.ckp;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.qtproject.qt5.android.bindings.QtActivity;

public class Braintree extends QtActivity {

    private static final int REQUEST_ENABLE_BRAINTREE = 100;

    /**
     * onResume passes this request code to startActivityForResult, and onActivityResult matches it
     * to pick out the enable prompt's result.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 200;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by the constructor and never cleared, so it holds the most recently constructed
     * activity; notify depends on it being set.
     */
    private static Braintree m_instance;

    /**
     * Null until onResume first finds Bluetooth enabled; scanForVm and onPause test it for null.
     */
    private ScanDevice mScanDevice;
    /**
     * Stays null until setDevAddress runs; connectToDevice passes it on as it stands.
     */
    private String devAddrToConnect;

    public String amt;
    public String itemName;
    public String clientToken;
    public boolean rcOrNc;
    public boolean lcOrNc;

    /**
     * Built on the first notify call together with m_builder, then shared by every later call.
     */
    private static NotificationManager m_notificationManager = null;
    private static Notification.Builder m_builder = null;
    /**
     * Compared as a string with UUID.toString(), which gives lower-case hex, so both constants
     * must stay lower case for equals to match.
     */
    static public String ServiceUUID = "11223344-5566-7788-99aa-bbccddeeff00";
    static public String SPP_CHAN_UUID = "00004a5b-0000-1000-8000-00805f9b34fb";

    /**
     * Set in onServiceConnected and cleared on disconnect, onStop and onDestroy; connect,
     * disconnect and SPP_StartRev check it for null and report "No known connection" instead.
     */
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattService sppService;
    /**
     * Picked by list position, not by UUID: sppCharacteristic is the service's first
     * characteristic and SwitchCharacteristic its second.
     */
    private BluetoothGattCharacteristic sppCharacteristic,SwitchCharacteristic;

    private boolean mConnected = false;
    /**
     * Never reset in this class, so one declined prompt stops onResume from asking again for the
     * rest of this activity instance's life.
     */
    private boolean mEnableDeclined = false;


    public Braintree() {
        // Android creates activities through this no-argument constructor, so m_instance is set
        // before any lifecycle callback runs.
        m_instance = this;
        rcOrNc = false;
        lcOrNc = false;
    }


    // Code to post notification on the activity
    public static void notify(String string) {
        // Only the first call builds the manager and the builder with the fixed title; later calls
        // just replace the text.
        if (m_notificationManager == null) {
            m_notificationManager = (NotificationManager)m_instance.getSystemService(m_instance.NOTIFICATION_SERVICE);
            m_builder = new Notification.Builder(m_instance);
            m_builder.setContentTitle("A message from VBD!");
        }
        m_builder.setContentText(string);
        // Every message uses the same id, 1, so each post replaces the previous notification
        // instead of adding another.
        m_notificationManager.notify(1, m_builder.build());
        return;
    }


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only for a local binding that returns BluetoothLeService.LocalBinder;
            // if initialize() fails, the activity finishes itself.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("BrainTree", "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the bound service is lost unexpectedly, not on unbind; clearing the field
            // makes later calls report "No known connection".
            mBluetoothLeService = null;
        }
    };



    // Code to manage activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a reference to the BluetoothAdapter through BluetoothManager.
        Log.d("Braintree", "onCreate() - Obtain the bluetooth adapter");
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null on a device without Bluetooth; onStart checks for this and finishes the activity.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // registers a broadcast receiver
        Log.d("Braintree", "onCreate() - Register broadcast receiver");
        // onCreate runs on the UI thread, so runOnUiThread runs the runnable at once rather than
        // queuing it.
        runOnUiThread(new RegisterReceiverRunnable(this));

        return;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("Braintree", "onStart() - binding the activity to the service");
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // The binding is asynchronous: mBluetoothLeService stays null until onServiceConnected, so
        // a connectToDevice call made in that window reports an error.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        if (mBluetoothAdapter == null) {
            NativeFunctions.onReceiveBleError("Bluetooth Not supported");
            // finish() leads on through onStop, which undoes the binding made just above.
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("Braintree", "onResume() -Inside the On resume function");
        // The prompt opens another activity. When it closes, onResume runs again and reaches the
        // else branch if Bluetooth was turned on. A declined prompt is not shown again.
        if (!mBluetoothAdapter.isEnabled()){
            Log.d("Braintree","onResume() - Turn on the Bluetooth adapter");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Example: the user cancels, so onActivityResult sets the flag and onResume runs again
            // with Bluetooth still off; no prompt is shown and no scanner is built, so scanForVm
            // reports "Bluetooth not enabled".
            if (!mEnableDeclined) {
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            }
        }else{
            Log.d("Braintree", "onResume() -Inside the else part of On resume function");
            // The first resume with Bluetooth on only builds the scanner; later resumes restart
            // the scan that onPause stopped.
            if (mScanDevice == null) {
                Log.d("Braintree", "onResume() - Create the scan device class");
                mScanDevice = new ScanDevice(this, mBluetoothAdapter);
            } else if (mScanDevice != null){
                mScanDevice.scanLeDevice(true);
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancel sets the flag; after RESULT_OK the next onResume finds the adapter enabled
        // and takes the else branch.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_CANCELED) {
            mEnableDeclined = true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mScanDevice != null) {
            Log.d("Braintree", "onPause() - Stop scanning if it is still going on");
            mScanDevice.scanLeDevice(false);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.d("Braintree", "onStop() - unbind activity from BluetoothLeService before quitting");
        // onStart binds on every start, so each onStop must unbind to keep the calls paired;
        // clearing the field makes calls report an error until the next bind connects.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The service connection has already been unbound in onStop()
        Log.d("Braintree", "onDestroy() - unbind activity from BluetoothLeService before quitting");
        mBluetoothLeService = null;
    }


    // calls ScanDevice class with appropriate parameters
    public void scanForVm(){
        Log.d("BrainTree", "scanForVm() - Look for vending machines");
        // A null scanner means Bluetooth was off, or onResume never reached the enabled branch.
        if (mScanDevice != null) {
            mScanDevice.scanLeDevice(true);
        } else {
            NativeFunctions.onReceiveBleError("Bluetooth not enabled");
        }
    }


    // Using this function to set Device address of the BLE device to connect to
    public void setDevAddress(String devAddr){
        Log.d("BrainTree", "setDevAddress() - Set Device address of the BLE device to connect to");
        // Not checked here; a null or malformed address goes straight to connect.
        devAddrToConnect = devAddr;
    }

    // uses BluetoothLeService class to connect to the device
    public void connectToDevice(){
        Log.d("BrainTree", "connectToDevice()");
        if (mBluetoothLeService != null) {
            Log.d("BrainTree", "connectToDevice()");
            mBluetoothLeService.connect(devAddrToConnect);
        }else {
            NativeFunctions.onReceiveBleError("No known connection to the BluetoothLeService");
        }
    }

    public void disconnectFromDevice() {
        if (mBluetoothLeService != null) {
            Log.d("Braintree", "disconnectFromDevice() - Disconnects an established connection, or cancels a connection attempt currently in progress.");
            mBluetoothLeService.disconnect();
        } else {
            NativeFunctions.onReceiveBleError("No known connection to the BluetoothLeService");
        }
    }

    /**
     * Walks the discovered services in order and returns the first whose UUID equals the target.
     * It returns null when none match or the list is empty.
     */
    private BluetoothGattService returnAppservice(UUID targetUUID)
    {
        BluetoothGattService gattService = null;
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();

        for(BluetoothGattService serviceItem:gattServices)
        {
            if(targetUUID.equals(serviceItem.getUuid()))
            {
                gattService = serviceItem;
                break;
            }
        }

        return gattService;
    }

    //直接获取服务和特征
    private void AppGetServicesAndCharacteristic()
    {
        // Assumes the service was discovered and has at least two characteristics; both
        // characteristics are assigned before SPP_StartRev, which subscribes on sppCharacteristic.
        sppService = returnAppservice(UUID.fromString(ServiceUUID));
        sppCharacteristic = sppService.getCharacteristics().get(0);
        SwitchCharacteristic = sppService.getCharacteristics().get(1);
        Log.i("led", "service uuid = " + sppService.getUuid());
        Log.i("led", "char1 uuid = " + sppCharacteristic.getUuid());
        Log.i("led", "char2 uuid = " + SwitchCharacteristic.getUuid());
        SPP_StartRev(true);

        // The service was found by this same UUID, so the first half of this test holds whenever
        // sppService is non-null, and the characteristic UUID decides the outcome.
        if(ServiceUUID.equals(sppService.getUuid().toString()) && SPP_CHAN_UUID.equals(sppCharacteristic.getUuid().toString())) {
            NativeFunctions.onReceiveUpdate("Characteristics retrieved");
        }else{
            NativeFunctions.onReceiveBleError("Error while retrieving characteristics");
        }
    }

    //SPP数据接收初始化
    private void SPP_StartRev(boolean enable)
    {
        if (mBluetoothLeService != null) {
            // Passing true turns on notifications for the receive characteristic, and false turns
            // them off.
            mBluetoothLeService.setCharacteristicNotification(sppCharacteristic, enable);
        }else {
            NativeFunctions.onReceiveBleError("No known connection to the BluetoothLeService");
        }
    }

    //SPP数据发送
    private void SPP_SendData(String buf){
        Log.d("BrainTree", "SPP_SendData()");
        if(sppCharacteristic == null || sppCharacteristic.getUuid() == null){
            NativeFunctions.onReceiveBleError("Characteristic of interest or its UUID is null");
        }else {
            if(SPP_CHAN_UUID.equals(sppCharacteristic.getUuid().toString())) {
                Log.d("BrainTree", "SPP_SendData()");
                // Uses the platform default charset, which is UTF-8 on Android, so "AB" becomes
                // two bytes.
                byte[] tx = buf.getBytes();
                sppCharacteristic.setValue(tx);
                // Sets the write type to its current value, so the characteristic keeps whatever
                // write type it already had.
                sppCharacteristic.setWriteType(sppCharacteristic.getWriteType());
                // setValue must come first, because the write sends the value stored on the
                // characteristic.
                mBluetoothLeService.writeCharacteristic(sppCharacteristic);
            }
            else{
                NativeFunctions.onReceiveBleError("UUID of the characteristic is different from what was expected");
            }
        }
    }

}
