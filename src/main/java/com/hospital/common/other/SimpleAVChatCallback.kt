/*
 * Adapts a success lambda to the NIM AVChatCallback interface, so callers write only the success
 * branch.
 */
package com.hospital.common.other

import com.netease.nimlib.sdk.avchat.AVChatCallback
import com.vise.log.ViseLog

/**
 * 只处理成功；失败和异常按 tag 记日志
 */
class SimpleAVChatCallback<T>(private val tag: String, private val success: (T) -> Unit) : AVChatCallback<T> {
    override fun onSuccess(t: T) {
        success(t)
    }

    override fun onFailed(code: Int) {
        ViseLog.d("$tag 失败,错误码:$code")
    }

    override fun onException(exception: Throwable?) {
        // A null exception logs its message as the text null.
        ViseLog.d("$tag 异常:${exception?.message}")
    }
}
