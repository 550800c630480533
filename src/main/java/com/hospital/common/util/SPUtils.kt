/*
 * Reads and writes one private preferences file. Reads take their defaults from the caller, and
 * writes go through putBase, which saves asynchronously with apply.
 */
package com.hospital.common.util

import android.content.Context

/**
 * All settings in one SharedPreferences file.
 */
object SPUtils {
    private const val NAME = "hospital_common"

    private fun sp(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when the key is absent.
     */
    fun getString(context: Context, key: String): String? = sp(context).getString(key, null)

    fun getInt(context: Context, key: String, def: Int): Int = sp(context).getInt(key, def)

    /** Stores a String, Int, Long, Boolean or Float */
    fun putBase(context: Context, key: String, value: Any) {
        val editor = sp(context).edit()
        // A value of any other type is skipped. apply still runs, so nothing changes for that key.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
        }
        editor.apply()
    }
}
