// Stand-in for the BLE meter SDK's com.ft.analysis.obj.NibpData (not served): the app reads none of it.
package com.ft.analysis.obj;

public class NibpData {
}
