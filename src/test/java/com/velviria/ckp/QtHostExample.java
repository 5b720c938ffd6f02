package com.velviria.ckp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: Android and the Qt side's part, and no more. Android launches Braintree with
 * Bluetooth on and one vending machine in range; then the Qt side makes its calls in the order its
 * UI makes them. Every native call prints a line, as the Qt UI would show it. Not a test: run it
 * with mvn -B -q test -Dtest=QtHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class QtHostExample {

    /**
     * Android's part: registers the bound BluetoothLeService as the system would, then builds
     * Braintree, the launcher activity, for a fresh run of the app.
     */
    static ActivityController<Braintree> launch() {
        ShadowNativeFunctions.calls.clear();
        Application application = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), service.onBind(null));
        return Robolectric.buildActivity(Braintree.class);
    }

    /** Lets the main looper run what is due, as Android's event loop would. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a private method of Braintree, as the Qt side does through JNI. */
    static void callFromQt(Braintree braintree, String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(braintree, method, parameters);
    }

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        VendingMachine machine = new VendingMachine();
        Braintree braintree = launch().setup().get();

        braintree.scanForVm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String device = ShadowNativeFunctions.calls.get(0).substring("onReceiveBleDevice: ".length());
        braintree.setDevAddress(new ObjectMapper().readTree(device).get("deviceAddress").asText());
        braintree.connectToDevice();
        idle();
        callFromQt(braintree, "AppGetServicesAndCharacteristic");
        callFromQt(braintree, "SPP_SendData", ClassParameter.from(String.class, "VEND 12 1.50"));
        idle();
        machine.send("VENDED 12");
        idle();
        braintree.disconnectFromDevice();
        idle();
        Braintree.notify("Enjoy your item");

        NotificationManager manager =
                (NotificationManager) braintree.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        System.out.println("notification 1: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
