package com.hospital.common

import cn.jpush.android.api.JPushInterface
import com.hospital.common.common.AppManager
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each app starts: MainActivity, permissions, the user fetched from the API stand-in, IM login, the page loaded */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var stage: Stage? = null

    @After
    fun tearDown() {
        stage?.finish()
    }

    @Test
    fun patientAppStarts() = starts(1, "patient_1")

    @Test
    @Config(application = DoctorApplication::class)
    fun doctorAppStarts() = starts(2, "doctor_2")

    private fun starts(appType: Int, account: String) {
        assertEquals(appType, AppManager.appType)
        val stage = Stage().also { stage = it }
        stage.grantAll()
        val main = stage.start()
        Stage.until { stage.loadedUrl != null }
        assertEquals(stage.api.url + "web/", stage.loadedUrl)
        // the id fetched from the stand-in names the push alias; the IM login used the saved account
        Stage.until { JPushInterface.standInAlias() != null }
        assertEquals("alias_${stage.user["id"]}_test", JPushInterface.standInAlias())
        assertEquals(account, NIMClient.getService(AuthService::class.java).account)
        assertEquals(main, AppManager.activity)
        // the page can call the bridge handlers
        assertTrue(stage.web.handlerNames.containsAll(listOf("chat", "login", "logout", "pay", "download")))
        val reply = stage.page("appVersion")
        Stage.until { reply() != null }
        assertEquals("1.0.0", reply())
    }
}
