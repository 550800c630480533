/*
 * Shows a patient's check reports as a one-column list and opens a report's file on tap. onCreate
 * subscribes to the bus, requests the list from Api, registers a row binder over the shared
 * checkReportList, then calls initPage. When the response arrives, the list is replaced and the
 * view refreshed.
 */
package com.hospital.common.activity.record

import android.os.Bundle
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.DownloadManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.entry.CheckReport
import com.hospital.common.http.Api
import io.reactivex.android.schedulers.AndroidSchedulers

class CheckReportListActivity : BaseActivity(){
    /**
     * Read lazily on first use, after the intent is attached; a missing extra gives 0, which is
     * still passed to Api.
     */
    private val patientId by lazy { intent.getIntExtra("patientId", 0) }
    private val checkReportList = mutableListOf<CheckReport>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_page_common)
        findViewById<TextView>(R.id.toolbarTitle).text = "影像资料"
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>(){
            override fun onEvent(t: Msg) {
                // Any MSG_RELOGIN closes this screen, whoever posts it.
                if(t.what == Msg.MSG_RELOGIN) {
                    finish()
                }
            }

        })
        ImmersionBar.with(this).navigationBarColor(R.color.colorWhite)
                .keyboardEnable(true).init()
        Api.getCheckReportList(patientId) {
            reportList ->
            checkReportList.clear()
            // A null response counts as empty, so the screen shows no rows rather than stale ones.
            checkReportList.addAll(reportList ?: mutableListOf())
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
        }
        // The count is a lambda, so each refresh reads the current size; with 3 reports loaded,
        // rows 0 to 2 bind checkReportList[0] to [2].
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).addItem("", R.layout.item_simple_list_title, {checkReportList.size}, 1) { v, i, _ ->
            val caseData = checkReportList[i]
            v.findViewById<TextView>(R.id.categoryName).text = caseData.name
            v.setOnClickListener {
                DownloadManager.downloadAndOpen(this, caseData.report) {}
            }
        }
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).initPage()
    }

    override fun onDestroy() {
        // ImmersionBar state is released before super.onDestroy.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
