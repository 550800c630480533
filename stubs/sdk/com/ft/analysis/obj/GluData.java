// Stand-in for the BLE meter SDK's com.ft.analysis.obj.GluData (not served): one glucose reading.
package com.ft.analysis.obj;

public class GluData {
    private final long systemTime;
    private final float glu;

    public GluData(long systemTime, float glu) {
        this.systemTime = systemTime;
        this.glu = glu;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public float getGlu() {
        return glu;
    }
}
