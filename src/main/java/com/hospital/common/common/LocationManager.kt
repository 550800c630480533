package com.hospital.common.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import org.json.JSONObject

object LocationManager {
    /**
     * Replies the last known location (GPS, then network) as {"longitude":..,"latitude":..};
     * "" when none is known or the permission is missing.
     */
    @SuppressLint("MissingPermission")
    fun getLocation(activity: Activity, callback: (String) -> Unit) {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val location = try {
            lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                    ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
        callback(if (location == null) "" else JSONObject()
                .put("longitude", location.longitude)
                .put("latitude", location.latitude).toString())
    }
}
