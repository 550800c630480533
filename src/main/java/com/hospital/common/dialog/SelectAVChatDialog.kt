/*
 * Offers video or audio in a titleless dialog. Either choice dismisses it and calls listener with
 * 1 or 2; cancel only dismisses.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.hospital.common.R

/**
 * 选择通话方式：1 视频通话，2 语音通话
 */
class SelectAVChatDialog(context: Context, private val listener: (Int) -> Unit) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_avchat)
        findViewById<TextView>(R.id.selectVideo).setOnClickListener { select(1) }
        findViewById<TextView>(R.id.selectAudio).setOnClickListener { select(2) }
        findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    }

    /**
     * Dismisses before calling listener, so the dialog is already closing if listener opens
     * another screen.
     */
    private fun select(type: Int) {
        dismiss()
        listener(type)
    }
}
