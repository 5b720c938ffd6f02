/*
 * Checks how Braintree starts with Bluetooth on, off or unsupported, how its LE scan reports
 * devices and ends, how pausing and resuming stop and restart the scan, and how notifications are
 * posted. It also checks what a PubNub message does. Every test launches a fresh Braintree, which
 * clears the recorded native calls. Scanning is observed through the set of callbacks the shadowed
 * LE scanner holds: an empty set means no scan is running.
 */
package com.velviria.ckp;

import static com.velviria.ckp.QtHostExample.launch;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The start, scanning, notifications and the PubNub message. */
@RunWith(RobolectricTestRunner.class)
public class BraintreeTest {
    private static final String DEVICE_JSON =
            "onReceiveBleDevice: {\"deviceName\":\"VBD-0001\",\"deviceAddress\":\"00:11:22:33:44:55\"}";

    /**
     * The same default adapter whose shadow each test enables or disables before launching.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private Set<ScanCallback> scans() {
        // Holds one callback per running scan; a stopped scan removes its callback.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void startWithBluetoothOnRegistersReceiverAndBindsService() {
        shadowOf(adapter).setEnabled(true);
        Braintree braintree = launch().setup().get();

        assertFalse(braintree.isFinishing());
        assertTrue(shadowOf(braintree.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof GattUpdateReceiver));
        // Exactly one service connection, the BluetoothLeService binding that launch() registered.
        assertEquals(1, shadowOf(braintree.getApplication()).getBoundServiceConnections().size());
        assertTrue(ShadowNativeFunctions.calls.isEmpty());
        // The first resume only creates the scanner.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void startWithBluetoothOffAsksOnceToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<Braintree> controller = launch().setup();
        Braintree braintree = controller.get();

        IntentForResult request = shadowOf(braintree).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The request code Braintree uses when asking the user to enable Bluetooth.
        assertEquals(200, request.requestCode);

        // The user declines: the prompt closes and the activity resumes without asking again.
        controller.pause();
        // The cancel result is delivered while the activity is paused, the same order as when a
        // system prompt is on top.
        shadowOf(braintree).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Null means no second enable request was started on resume.
        assertNull(shadowOf(braintree).getNextStartedActivityForResult());
        // With no scanner, the Qt side's scan request is refused.
        braintree.scanForVm();
        assertEquals(asList("onReceiveBleError: Bluetooth not enabled"), ShadowNativeFunctions.calls);
    }

    @Test
    public void startWithoutBluetoothReportsItAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The lifecycle stops after start, because the activity is already finishing once it
        // reports no Bluetooth support.
        Braintree braintree = launch().create().start().get();

        assertEquals(asList("onReceiveBleError: Bluetooth Not supported"), ShadowNativeFunctions.calls);
        assertTrue(braintree.isFinishing());
    }

    @Test
    public void scanReportsTheMachineThenScanCompleteAfterTenSeconds() {
        shadowOf(adapter).setEnabled(true);
        new VendingMachine();
        Braintree braintree = launch().setup().get();

        braintree.scanForVm();
        assertEquals(asList(DEVICE_JSON), ShadowNativeFunctions.calls);
        // Advancing ten seconds fires the scan's stop timer, which reports "Scan Complete".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(asList(DEVICE_JSON, "onReceiveUpdate: Scan Complete"), ShadowNativeFunctions.calls);
        // The timer also stops the scan itself, leaving no callback behind.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void batchResultsAndScanFailuresReachTheNativeSide() {
        shadowOf(adapter).setEnabled(true);
        Braintree braintree = launch().setup().get();
        braintree.scanForVm();
        // scanForVm started one scan, so the set holds exactly its callback.
        ScanCallback callback = scans().iterator().next();

        // Shadow devices created here have no name, so each JSON carries "deviceName":null; each
        // batch entry gives one onReceiveBleDevice call, in list order.
        callback.onBatchScanResults(asList(
                new ScanResult(ShadowBluetoothDevice.newInstance("00:00:00:00:00:01"), null, -50, 0),
                new ScanResult(ShadowBluetoothDevice.newInstance("00:00:00:00:00:02"), null, -50, 0)));
        // SCAN_FAILED_INTERNAL_ERROR is 3, which shows up as "LE Scan Failed: 3".
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        assertEquals(asList(
                "onReceiveBleDevice: {\"deviceName\":null,\"deviceAddress\":\"00:00:00:00:00:01\"}",
                "onReceiveBleDevice: {\"deviceName\":null,\"deviceAddress\":\"00:00:00:00:00:02\"}",
                "onReceiveBleError: LE Scan Failed: 3"), ShadowNativeFunctions.calls);
    }

    @Test
    public void pauseStopsTheScanAndTheNextResumeStartsOne() {
        shadowOf(adapter).setEnabled(true);
        ActivityController<Braintree> controller = launch().setup();
        controller.get().scanForVm();

        // Pausing stops the running scan.
        controller.pause();
        assertTrue(scans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Resuming starts a fresh scan, five seconds into the first scan's ten-second timer.
        controller.resume();
        assertEquals(1, scans().size());
        // The first scan's timer does not end the new scan, which runs its own ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, scans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Ten seconds after the resume, the second scan's own timer ends it.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void notifyPostsNotificationOneAndReplacesIt() {
        shadowOf(adapter).setEnabled(true);
        Braintree braintree = launch().setup().get();

        // Both posts use notification id 1, so the second replaces the first instead of adding
        // another.
        Braintree.notify("first");
        Braintree.notify("second");

        NotificationManager manager =
                (NotificationManager) braintree.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("A message from VBD!", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the last one posted, while the title is the same for every notification.
        assertEquals("second", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pubNubMessageHandsOnTheLastDeviceSeen() {
        shadowOf(adapter).setEnabled(true);
        new VendingMachine();
        Braintree braintree = launch().setup().get();
        braintree.scanForVm();
        // mScanDevice is private, so the test reads it by reflection to reach its PubNub callback.
        ScanDevice scanDevice = ReflectionHelpers.getField(braintree, "mScanDevice");
        ShadowNativeFunctions.calls.clear();

        // The channel and message arguments do not show up in the output; the callback re-reports
        // the device from the scan as DEVICE_JSON.
        scanDevice.mPubNubCallback.successCallback("channel", "message");

        assertEquals(asList(DEVICE_JSON), ShadowNativeFunctions.calls);
    }
}
