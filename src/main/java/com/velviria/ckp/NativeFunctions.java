package com.velviria.ckp;

// Makes native function calls to pass on data to .cpp file
public class NativeFunctions {
    /**
     * Each method is implemented in native code. Calling one before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void onReceiveTs(String data);
    public static native void onReceiveReg(String data);
    public static native void onReceiveTran(String data);
    public static native void onReceiveCCResp(String data);
    public static native void onReceiveBleDevice(String data);
    public static native void onReceiveBleRxData(String data);
    public static native void onReceiveUpdate(String data);
    public static native void onReceiveBleError(String data);
}
