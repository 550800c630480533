package com.hospital.common.util

import android.app.Activity
import android.graphics.Rect
import android.view.View

/**
 * Watches the decor view's layouts: a visible frame shorter than the root by more than a
 * quarter means the keyboard is shown. Only changes are reported.
 */
class KeyBoardHeightUtils(activity: Activity, private val listener: KeyBoardHeightListener) {
    private var shown = false

    init {
        val decor = activity.window.decorView
        decor.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            decor.getWindowVisibleDisplayFrame(frame)
            val rootHeight = decor.rootView.height
            val keyboardHeight = rootHeight - frame.bottom
            if (keyboardHeight > rootHeight / 4) {
                if (!shown) {
                    shown = true
                    listener.showKeyBoard(keyboardHeight, decor)
                }
            } else if (shown) {
                shown = false
                listener.hideKeyBoard(keyboardHeight, decor)
            }
        }
    }

    interface KeyBoardHeightListener {
        fun showKeyBoard(keyboardHeight: Int, global: View)
        fun hideKeyBoard(keyboardHeight: Int, global: View)
    }
}
