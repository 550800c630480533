/*
 * Runs when the permission request is denied and shows a toast saying the related permissions are
 * missing.
 */
package com.hospital.common.webview

import com.hospital.common.util.ToastUtil
import com.yanzhenjie.permission.Action

internal class PermissionDeniedAction(private val callPhoneHandler: CallPhoneHandler) : Action<List<String>> {
    override fun onAction(permissions: List<String>?) {
        ToastUtil.showToast(callPhoneHandler.handler.activity, "缺少相关权限")
    }

}
