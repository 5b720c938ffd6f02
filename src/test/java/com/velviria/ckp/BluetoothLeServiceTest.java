/*
 * Drives Braintree through BluetoothLeService against a VendingMachine peripheral and checks the
 * native calls recorded by ShadowNativeFunctions, in order. launch() clears the record. Tests that
 * care only about a later step clear it again after connecting. Connection and broadcasts run on
 * the main looper, so each asynchronous step is followed by idle() before asserting.
 */
package com.velviria.ckp;

import static com.velviria.ckp.QtHostExample.callFromQt;
import static com.velviria.ckp.QtHostExample.idle;
import static com.velviria.ckp.QtHostExample.launch;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Connect, get the channel, send, receive and disconnect, through Braintree. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Reported once per call by both connectToDevice and disconnectFromDevice when no service is
     * bound.
     */
    private static final String NO_SERVICE =
            "onReceiveBleError: No known connection to the BluetoothLeService";

    private ActivityController<Braintree> controller;
    private Braintree braintree;

    @Before
    public void setUp() {
        // With the adapter enabled, Braintree starts without asking the user to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void start() {
        controller = launch().setup();
        braintree = controller.get();
    }

    private void connect() {
        start();
        // ADDRESS is the device carrying the machine's connection interceptor, so only this
        // address gets a GATT connection.
        braintree.setDevAddress(VendingMachine.ADDRESS);
        braintree.connectToDevice();
        // Runs the posted connection, the service discovery and the broadcasts they trigger.
        idle();
    }

    private void sendFromQt(String text) {
        // Reaches the private Qt-side method by reflection, passing the text as its single String
        // argument.
        callFromQt(braintree, "SPP_SendData", ClassParameter.from(String.class, text));
        idle();
    }

    @Test
    public void connectReportsConnectedThenServicesDiscovered() {
        // The machine must exist before connecting, so that its interceptor accepts the
        // connection.
        new VendingMachine();
        connect();

        assertEquals(asList("onReceiveUpdate: Connected", "onReceiveUpdate: Services Discovered"),
                ShadowNativeFunctions.calls);
    }

    @Test
    public void withoutBoundServiceConnectAndDisconnectReportIt() {
        start();
        // Once stopped, the activity no longer holds the service, so both calls below report
        // NO_SERVICE.
        controller.pause().stop();

        braintree.connectToDevice();
        braintree.disconnectFromDevice();

        assertEquals(asList(NO_SERVICE, NO_SERVICE), ShadowNativeFunctions.calls);
    }

    @Test
    public void channelIsRetrievedAndSendWritesTheTextsBytes() {
        VendingMachine machine = new VendingMachine();
        connect();
        // Drops the "Connected" and "Services Discovered" updates from connecting.
        ShadowNativeFunctions.calls.clear();

        callFromQt(braintree, "AppGetServicesAndCharacteristic");
        sendFromQt("VEND 12");

        assertEquals(asList("onReceiveUpdate: Characteristics retrieved", "onReceiveUpdate: Write complete"),
                ShadowNativeFunctions.calls);
        // The bytes the machine received decode back to the exact text sent.
        assertEquals("VEND 12", machine.written());
    }

    @Test
    public void firstCharacteristicOfAnotherUuidIsAnError() {
        // Here the first characteristic's UUID differs from the SPP channel's, and the lookup
        // reports an error instead of retrieving the channel.
        new VendingMachine(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        connect();
        ShadowNativeFunctions.calls.clear();

        callFromQt(braintree, "AppGetServicesAndCharacteristic");

        assertEquals(asList("onReceiveBleError: Error while retrieving characteristics"),
                ShadowNativeFunctions.calls);
    }

    @Test
    public void sendBeforeTheChannelIsRetrievedIsAnError() {
        new VendingMachine();
        connect();
        ShadowNativeFunctions.calls.clear();

        // Without AppGetServicesAndCharacteristic, Braintree holds no characteristic to write to.
        sendFromQt("VEND 12");

        assertEquals(asList("onReceiveBleError: Characteristic of interest or its UUID is null"),
                ShadowNativeFunctions.calls);
    }

    @Test
    public void textNotifiedByTheMachineReachesRxData() {
        VendingMachine machine = new VendingMachine();
        connect();
        // Retrieving the channel also enables notifications; without that, machine.send notifies
        // nothing.
        callFromQt(braintree, "AppGetServicesAndCharacteristic");
        ShadowNativeFunctions.calls.clear();

        machine.send("VENDED 12");
        // Delivers the ACTION_DATA_AVAILABLE broadcast that carries the text.
        idle();

        assertEquals(asList("onReceiveBleRxData: VENDED 12"), ShadowNativeFunctions.calls);
    }

    @Test
    public void disconnectReportsDisconnected() {
        new VendingMachine();
        connect();
        ShadowNativeFunctions.calls.clear();

        braintree.disconnectFromDevice();
        // The disconnected callback and its broadcast arrive only when the looper runs.
        idle();

        assertEquals(asList("onReceiveUpdate: Disconnected"), ShadowNativeFunctions.calls);
    }
}
