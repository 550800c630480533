/*
 * Shows or hides the soft keyboard for one EditText through InputMethodManager.
 */
package com.hospital.common.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtils {
    fun openKeybord(editText: EditText, context: Context) {
        // The field is focused first because showSoftInput acts only on the view that has focus.
        editText.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Hiding uses the field's window token, so it has an effect only while the EditText is
     * attached to a window.
     */
    fun closeKeybord(editText: EditText, context: Context) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
