// Stand-in for the BLE meter SDK's com.ft.analysis.obj.TempData (not served): the app reads none of it.
package com.ft.analysis.obj;

public class TempData {
}
