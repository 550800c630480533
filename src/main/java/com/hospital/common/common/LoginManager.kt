/*
 * Keeps the login fields in memory and in SPUtils. saveInfo and clearInfo change them and then
 * persist all five, and loadInfo restores them from storage. Api reads token for its request
 * header on every call, so changes here take effect on the next request.
 */
package com.hospital.common.common

import android.content.Context
import com.hospital.common.util.SPUtils
import org.json.JSONObject

/**
 * The logged-in user's API token and IM account, kept in SPUtils.
 */
object LoginManager {
    var id = 0
    var token = ""
    var yx_account = ""
    var yx_token = ""
    var type = 0

    /** Saves the login page's JSON (id, token, accid, yx_token) */
    fun saveInfo(context: Context, json: JSONObject) {
        // Missing keys give 0 or "", except type, which falls back to the current
        // AppManager.appType.
        id = json.optInt("id")
        token = json.optString("token")
        yx_account = json.optString("accid")
        yx_token = json.optString("yx_token")
        type = json.optInt("type", AppManager.appType)
        save(context)
    }

    fun loadInfo(context: Context) {
        id = SPUtils.getInt(context, "id", 0)
        token = SPUtils.getString(context, "token") ?: ""
        yx_account = SPUtils.getString(context, "yx_account") ?: ""
        yx_token = SPUtils.getString(context, "yx_token") ?: ""
        type = SPUtils.getInt(context, "type", 0)
    }

    /**
     * Persists the emptied values as well, so a later loadInfo also comes back logged out.
     */
    fun clearInfo(context: Context) {
        id = 0
        token = ""
        yx_account = ""
        yx_token = ""
        type = 0
        save(context)
    }

    private fun save(context: Context) {
        SPUtils.putBase(context, "id", id)
        SPUtils.putBase(context, "token", token)
        SPUtils.putBase(context, "yx_account", yx_account)
        SPUtils.putBase(context, "yx_token", yx_token)
        SPUtils.putBase(context, "type", type)
    }
}
