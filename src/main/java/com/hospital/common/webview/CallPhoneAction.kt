/*
 * Runs after permission is granted and opens the dialer prefilled with the number; ACTION_DIAL
 * leaves placing the call to the user.
 */
package com.hospital.common.webview

import android.content.Intent
import android.net.Uri

import com.yanzhenjie.permission.Action

internal class CallPhoneAction(private val callPhoneHandler: CallPhoneHandler, private val number: String) : Action<List<String>> {
    override fun onAction(permissions: List<String>?) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.fromParts("tel", number, null)
        callPhoneHandler.handler.activity.startActivity(intent)
    }

}
