/*
 * Keeps devices keyed by id. Each save or delete reads the whole stored list into a map, edits it
 * and writes all the values back as JSON.
 */
package com.hospital.common.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hospital.common.entry.MyDevice

/**
 * The user's devices, kept as a JSON list in SPUtils.
 */
object MyDeviceUtils {
    private const val KEY = "myDevices"

    fun getDeviceMap(context: Context): MutableMap<Int, MyDevice> {
        val json = SPUtils.getString(context, KEY)
        // A missing or empty value gives an empty map, so the first save starts a new list.
        if (json.isNullOrEmpty()) return mutableMapOf()
        val list: List<MyDevice> = Gson().fromJson(json, object : TypeToken<List<MyDevice>>() {}.type)
        // If stored ids repeat, the later entry wins.
        return list.associateByTo(mutableMapOf()) { it.id }
    }

    /**
     * Saving a device whose id already exists replaces the stored one.
     */
    fun saveDevice(context: Context, device: MyDevice) =
            save(context, getDeviceMap(context).apply { put(device.id, device) })

    fun deleteDevice(context: Context, device: MyDevice) =
            save(context, getDeviceMap(context).apply { remove(device.id) })

    private fun save(context: Context, map: Map<Int, MyDevice>) =
            SPUtils.putBase(context, KEY, Gson().toJson(map.values))
}
