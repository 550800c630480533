// Stand-in for the BLE meter SDK's com.ft.analysis.scan.BLEController (not served): it plays one
// glucose meter. A started scan connects to the meter once it is on (onStateResponed(4)); the
// connected controller's listener gets the readings. Callbacks arrive on the main looper.
// Test hooks: BLEController.standInMeterOn(on) switches the meter on/off (off drops the connection);
// BLEController.standInReading(glu) makes the meter send a reading (onGluChanged) if connected.
package com.ft.analysis.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ft.analysis.obj.GluData;

public class BLEController {
    private static boolean meterOn;
    private static BLEController scanning, connected;
    private final ExchangeInterface listener;

    public BLEController(Context context, ExchangeInterface listener, int deviceType) {
        this.listener = listener;
    }

    public void startScan() {
        synchronized (BLEController.class) {
            scanning = this;
            if (meterOn) connect();
        }
    }

    public void stopScan() {
        synchronized (BLEController.class) {
            if (scanning == this) scanning = null;
        }
    }

    private static void connect() {
        final BLEController c = connected = scanning;
        scanning = null;
        onMain(() -> c.listener.onStateResponed(4));
    }

    public static synchronized void standInMeterOn(boolean on) {
        meterOn = on;
        if (!on) connected = null;
        else if (scanning != null) connect();
    }

    public static synchronized void standInReading(float glu) {
        final BLEController c = connected;
        if (c != null) onMain(() -> c.listener.onGluChanged(new GluData(System.currentTimeMillis(), glu)));
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
