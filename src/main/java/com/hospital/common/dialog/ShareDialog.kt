/*
 * Full-width share sheet anchored to the bottom of the screen. Each share target dismisses the
 * dialog and reports its code to listener; cancel reports nothing.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.hospital.common.R

/**
 * 底部分享面板：QQ 1，微信 2，朋友圈 3，微博 4
 */
class ShareDialog(context: Context, private val listener: (Int) -> Unit) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_share)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Codes come from list order: the first id reports 1 and the fourth reports 4. Reordering
        // this list changes the codes.
        listOf(R.id.shareQQ, R.id.shareWechat, R.id.shareMoments, R.id.shareWeibo).forEachIndexed { i, id ->
            findViewById<TextView>(id).setOnClickListener {
                dismiss()
                listener(i + 1)
            }
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    }
}
