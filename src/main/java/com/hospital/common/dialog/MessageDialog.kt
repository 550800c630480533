/*
 * Shows text in a titleless dialog; the ok button only dismisses it and reports nothing back.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.hospital.common.R

/**
 * 只有一个确定按钮的提示框
 */
class MessageDialog(context: Context, text: String) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_message)
        findViewById<TextView>(R.id.content).text = text
        findViewById<TextView>(R.id.ok).setOnClickListener { dismiss() }
    }
}
