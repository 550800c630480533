// Stand-in for the BLE meter SDK's com.ft.analysis.scan.ExchangeInterface (not served): what a
// BLEController reports to the app.
package com.ft.analysis.scan;

import com.ft.analysis.obj.BloodfatData;
import com.ft.analysis.obj.BodyData;
import com.ft.analysis.obj.EcgData;
import com.ft.analysis.obj.GluData;
import com.ft.analysis.obj.NibpData;
import com.ft.analysis.obj.Spo2Data;
import com.ft.analysis.obj.TempData;
import com.ft.analysis.obj.UrineData;
import com.ft.analysis.obj.UserInfo;

import java.util.ArrayList;

public interface ExchangeInterface {
    UserInfo getUserInfo();

    void onGluChanged(GluData data);

    void onBodyChanged(BodyData data);

    // 4 = connected to a device
    void onStateResponed(int state);

    void onBFChanged(BloodfatData bf);

    void onUrineChanged(UrineData urine);

    void onSpo2Changed(Spo2Data spo2);

    void onEcgChanged(EcgData ecg);

    void onTempChanged(TempData temp);

    void onNibpChanged(NibpData nibp);

    void onEcgWaveChanged(ArrayList<Integer> ecgWave, int state, int max, int min);
}
