/*
 * Base for the app's activities. Each one is locked to portrait and given a white window
 * background. It also listens on RxBus under the tag "base" and finishes when a Msg whose what is
 * MSG_EXIT arrives. The subscription is tied to the activity instance and dropped in onDestroy.
 */
package com.hospital.common.common

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import io.reactivex.android.schedulers.AndroidSchedulers

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.colorWhite)
        // Every subclass instance subscribes under the same tag, so one such message finishes all
        // live instances; any other what value is ignored.
        RxBus.getDefault().subscribe(this, "base", AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                when (msg.what) {
                    Msg.MSG_EXIT -> finish()
                }
            }
        })
    }

    override fun onDestroy() {
        // The same this used to subscribe is unregistered, so the bus stops holding the finished
        // activity.
        RxBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
