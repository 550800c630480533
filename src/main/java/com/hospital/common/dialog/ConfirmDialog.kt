/*
 * A yes/no dialog whose message and button labels are picked from the integer "type" argument.
 * Each button reports the choice through the inherited listener, passing 0 for cancel and 1 for
 * OK, then dismisses the dialog. Types 0 to 4 show fixed texts, and type 100 shows the caller's
 * "content" string.
 */
package com.hospital.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.common.BaseDialog

class ConfirmDialog : BaseDialog() {

    /**
     * The -1 starting value is always replaced in onCreateView before any branch reads it.
     */
    private var type: Int = -1//0 放弃咨询  1 结束咨询  2 权限设置  3 结束会诊  4 结束查房  100 自定义内容

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_confirm, container, false)
        // When arguments are null or lack "type", this falls back to 0, so the
        // abandon-consultation texts appear.
        type = arguments?.getInt("type") ?: 0
        view.findViewById<TextView>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener runs before dismiss, so the caller gets the choice while the dialog
                // is still showing.
                listener?.invoke(0, null)
                dismiss()
            }
        })
        view.findViewById<TextView>(R.id.ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.invoke(1, null)
                dismiss()
            }
        })
        // A type other than 0 to 4 or 100 matches no branch, so the texts from the layout stay as
        // they are.
        when (type) {
            0 -> {
                view.findViewById<TextView>(R.id.content).text = "您确定要放弃此次咨询吗？"
                view.findViewById<TextView>(R.id.cancel).text = "继续回答"
                view.findViewById<TextView>(R.id.ok).text = "确认结束"
            }
            1 -> {
                view.findViewById<TextView>(R.id.content).text = "您确定要结束此次咨询吗？"
                view.findViewById<TextView>(R.id.cancel).text = "继续回答"
                view.findViewById<TextView>(R.id.ok).text = "确认申请"
            }
            2 -> {
                view.findViewById<TextView>(R.id.content).text = "为了保证您正常使用,请在设置中允许以下权限:存储,位置,电话,麦克风,摄像头"
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "去设置"
            }
            3 -> {
                view.findViewById<TextView>(R.id.content).text = "您确定要结束此次会诊吗？"
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "确定"
            }
            4 -> {
                view.findViewById<TextView>(R.id.content).text = "您确定要结束此次查房吗？"
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "确定"
            }
            100 -> {
                // If "content" is missing, the message shows empty.
                view.findViewById<TextView>(R.id.content).text = arguments?.getString("content")
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "确定"
            }
        }
        return view
    }

}
