/*
 * Builds a debug screen that lets the user pick a server from AppManager.BASE_URL_LIST or enter
 * custom URLs, and fires one-off test actions. Choosing a radio button writes
 * AppManager.versionType and persists the same id under "VersionType". Picking the custom id also
 * reveals edit fields whose values go to SPUtils only when the save button is tapped. The other
 * buttons open the chat screen, query the signing SDK, send a custom instant message, toggle
 * AppManager.isToAgent and ask MainActivity's handler to build a prescription. An RxBus
 * subscription made in onCreate is released in onDestroy, and onResume and onNewIntent are
 * forwarded to CertManager.
 */
package com.hospital.common.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import cn.org.bjca.sdk.core.kit.BJCASDK
import cn.org.bjca.sdk.core.kit.YWXListener
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.activity.chat.SimpleChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.CertManager
import com.hospital.common.common.Msg
import com.hospital.common.util.SPUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.vise.log.ViseLog
import org.json.JSONObject

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // Each button's id is its list index, so the checked id is directly the index stored as
        // versionType; for example, the third entry gets id 2. The label shows url and
        // interface_url on two lines.
        for (url in AppManager.BASE_URL_LIST.withIndex()) {
            val button = RadioButton(this)
            button.id = url.index
            button.text = url.value.url + "\n" + url.value.interface_url
            findViewById<RadioGroup>(R.id.rgVersion).addView(button)
        }

        // Id 99 marks the custom URL option
        val button = RadioButton(this)
        // The custom option stays distinct from list buttons only while the list has fewer than
        // 100 entries.
        button.id = 99
        button.text = "自定义"
        findViewById<RadioGroup>(R.id.rgVersion).addView(button)

        // Fields are prefilled with previously saved values, and a missing key leaves them empty.
        findViewById<EditText>(R.id.webUrl).setText(SPUtils.getString(this, "webUrl") ?: "")
        findViewById<EditText>(R.id.interfaceUrl).setText(SPUtils.getString(this, "interfaceUrl") ?: "")

        // Registered before the check call below, so restoring the saved selection runs this
        // listener once and sets the custom fields' visibility to match.
        findViewById<RadioGroup>(R.id.rgVersion).setOnCheckedChangeListener { rg, checkedId ->
            AppManager.versionType = checkedId
            if (checkedId == 99) {
                findViewById<LinearLayout>(R.id.webLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.interfaceLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.saveUrl).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.webLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.interfaceLayout).visibility = View.GONE
                findViewById<Button>(R.id.saveUrl).visibility = View.GONE
            }
            // Stores the same id just assigned to AppManager.versionType.
            SPUtils.putBase(this, "VersionType", checkedId)
        }
        findViewById<RadioGroup>(R.id.rgVersion).check(AppManager.versionType)
        findViewById<Button>(R.id.saveUrl).setOnClickListener {
            // Values are trimmed before storing, and edits are kept only when this button is
            // pressed.
            SPUtils.putBase(this, "webUrl", findViewById<EditText>(R.id.webUrl).text.toString().trim())
            SPUtils.putBase(this, "interfaceUrl", findViewById<EditText>(R.id.interfaceUrl).text.toString().trim())
            // Reads the values back so the log shows what was actually stored.
            ViseLog.d(SPUtils.getString(this, "webUrl") ?: "")
            ViseLog.d(SPUtils.getString(this, "interfaceUrl") ?: "")
            ToastUtil.showToast(this, "保存成功")
        }


        findViewById<Button>(R.id.testButton).setOnClickListener {
            SimpleChatActivity.start(
                this,
                25,
                "sample_account_01",
                "客服",
                0
            )
        }
        // Logs each message type name with its numeric value.
        ViseLog.d("${MsgTypeEnum.text}->${MsgTypeEnum.text.value}")
        ViseLog.d("${MsgTypeEnum.tip}->${MsgTypeEnum.tip.value}")
        ViseLog.d("${MsgTypeEnum.robot}->${MsgTypeEnum.robot.value}")

        // Every event is ignored; the subscription is keyed on this activity so onDestroy can
        // remove it.
        RxBus.getDefault().subscribe(this, object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
            }
        })

        findViewById<Button>(R.id.tempTestButton).setOnClickListener {
            ViseLog.d("tempTestButton")
            // Certificate presence and the open id are read synchronously, while user info arrives
            // later through the listener, which only logs it.
            ViseLog.d("existsCert->${BJCASDK.getInstance().existsCert(this)}")
            ViseLog.d("OpenId->${BJCASDK.getInstance().getOpenId(this)}")
            BJCASDK.getInstance().getUserInfo(this, "YOUR_BJCA_CLIENT_ID", YWXListener {
                ViseLog.d(it)
            })
        }

        findViewById<Button>(R.id.xunfeiTest).setOnClickListener {
            // The JSON body carries only a "type" field, and the send result is ignored in every
            // callback branch.
            val customMessage =
                MessageBuilder.createCustomMessage("sample_account_02", SessionTypeEnum.P2P, JSONObject().apply {
                    put("type", Msg.CUSTOM_ENTER_CONSULTATION)
                }.toString(), null)
            NIMClient.getService(MsgService::class.java).sendMessage(customMessage, false)
                .setCallback(object : RequestCallback<Void> {
                    override fun onSuccess(param: Void?) {
                    }

                    override fun onFailed(code: Int) {
                    }

                    override fun onException(exception: Throwable?) {
                    }

                })
        }

        // Initial state is set before the listener is attached, so restoring it does not write
        // back to AppManager.
        findViewById<CheckBox>(R.id.sendButton).isChecked = AppManager.isToAgent
        findViewById<CheckBox>(R.id.sendButton).setOnCheckedChangeListener { buttonView, isChecked ->
            AppManager.isToAgent = isChecked
        }

        // The cast throws if AppManager.activity is not a MainActivity, and the call is skipped
        // when its handler is null.
        findViewById<Button>(R.id.testPrescriptionImage).setOnClickListener {
            (AppManager.activity as MainActivity).myJavaScriptHandler?.createAndUploadPrescription(31) {
            }
        }

    }

    override fun onDestroy() {
        // Pairs with the subscribe call in onCreate.
        RxBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        CertManager.onResume()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        CertManager.onNewIntent(intent)
    }

}
