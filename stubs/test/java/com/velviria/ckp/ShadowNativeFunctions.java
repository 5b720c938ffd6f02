// Stand-in for the app's C++ side, which is not part of this project: a Robolectric shadow that
// receives the native calls of NativeFunctions, prints each as "<method>: <data>", as the Qt UI
// would show it, and keeps them in order for the tests to read.
package com.velviria.ckp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFunctions.class)
public class ShadowNativeFunctions {

    /** Every call received, as printed. Tests clear it before they start. */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void onReceiveBleDevice(String data) {
        receive("onReceiveBleDevice", data);
    }

    @Implementation
    protected static void onReceiveBleRxData(String data) {
        receive("onReceiveBleRxData", data);
    }

    @Implementation
    protected static void onReceiveUpdate(String data) {
        receive("onReceiveUpdate", data);
    }

    @Implementation
    protected static void onReceiveBleError(String data) {
        receive("onReceiveBleError", data);
    }

    private static void receive(String method, String data) {
        String line = method + ": " + data;
        System.out.println(line);
        calls.add(line);
    }
}
