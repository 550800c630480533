/*
 * After a two-second timer, switches to the main thread and asks the shared handler to create and
 * upload the prescription for the id the page sent, replying "success" from the completion lambda
 * it passes.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.vise.log.ViseLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class CreatePrescriptionHandler(private val handler: MyJavaScriptHandler) : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        ViseLog.d("createPrescriptionImage")
        // Null or empty data gets no reply at all.
        if (data.isNullOrEmpty()) return

        Observable.timer(2, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // toInt throws if the data is not an integer string.
                    handler.createAndUploadPrescription(data.toInt()) {
                        function?.onCallBack("success")
                    }
                })
    }

}
