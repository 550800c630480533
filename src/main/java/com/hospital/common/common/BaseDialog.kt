package com.hospital.common.common

import android.support.v4.app.DialogFragment

/**
 * Dialogs report a result code and an optional value through listener.
 */
abstract class BaseDialog : DialogFragment() {
    var listener: ((Int, Any?) -> Unit)? = null

    fun setListener(l: (Int, Any?) -> Unit): BaseDialog {
        listener = l
        return this
    }
}
