/*
 * Reacts to a tap on a chat tool entry by branching on the selection's id. Ids 1 and 2 ask for
 * storage or camera permission through ImageUtils, 3 opens a dialog to pick a call type, and any
 * other id does nothing.
 */
package com.hospital.common.activity.chat

import android.view.View
import com.hospital.common.dialog.SelectAVChatDialog
import com.hospital.common.util.ImageUtils

internal class ToolsAdapterOnClickListener(private val adapter: IMBaseActivity2.ToolsAdapter, private val selection: Selection) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (selection.id) {
            1 -> {
                ImageUtils.autoObtainStoragePermission(adapter.activity)
            }
            2 -> {
                ImageUtils.autoObtainCameraPermission(adapter.activity)
            }
            3 -> {
                // Choice 1 starts VideoActivity with type 3, and choice 2 starts AudioActivity
                // with type 2. Both go to the current chat's to_accid with the same remaining
                // arguments, and any other choice is ignored.
                SelectAVChatDialog(adapter.baseActivity) { type ->
                    when (type) {
                        1 -> {
                            AVBaseActivity.startOutCall(adapter.baseActivity, VideoActivity::class.java,
                                    3, adapter.baseActivity.to_accid, 1000000, 4)
                        }
                        2 -> {
                            AVBaseActivity.startOutCall(adapter.baseActivity, AudioActivity::class.java,
                                    2, adapter.baseActivity.to_accid, 1000000, 4)
                        }
                    }
                }.show()
            }
        }
    }

}
