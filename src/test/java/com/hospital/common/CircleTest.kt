/*
 * Exercises the doctor app's circle tab. circle starts a Stage, waits for the app's activity and
 * switches the page to tab 1, after which a DoctorCircleFragment sits in the main activity's
 * container. reply sends a page message and waits for its answer. tab uses it to switch tabs and
 * log out, checking the container's visibility, the IM chatting account and that the same fragment
 * instance is kept. comment posts comments and replies through the list's input and reads the
 * result from the list text and the API's stored comments.
 */
package com.hospital.common

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.hospital.common.activity.MainActivity
import com.hospital.common.activity.circle.DoctorCircleFragment
import com.hospital.common.common.AppManager
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The doctors' circle tab of the doctor app, opened by the page's tabChange message */
@RunWith(RobolectricTestRunner::class)
@Config(application = DoctorApplication::class)
class CircleTest {
    /**
     * Set only in circle, so tearDown throws if a test never calls it.
     */
    private lateinit var stage: Stage

    @After
    fun tearDown() = stage.finish()

    private fun circle(): MainActivity {
        stage = Stage()
        stage.grantAll()
        val main = stage.start()
        Stage.until { AppManager.activity != null }
        // The tab change answers with an empty string.
        assertEquals("", reply("tabChange", "1"))
        return main
    }

    /**
     * page returns a function that gives the reply or null; this waits until it is non-null and
     * returns it.
     */
    private fun reply(handler: String, data: Any? = null) = stage.page(handler, data).let { r -> Stage.until { r() != null }; r()!! }

    @Test
    fun tab() {
        val main = circle()
        val container = main.findViewById<View>(R.id.container)
        assertEquals(View.VISIBLE, container.visibility)
        val fragment = main.supportFragmentManager.findFragmentById(R.id.container) as DoctorCircleFragment
        val chat = NIMClient.getService(MsgService::class.java)
        reply("tabChange", "2")
        assertEquals(View.GONE, container.visibility)
        // Leaving the tab clears the IM chatting account; returning sets it back to all.
        assertEquals(MsgService.MSG_CHATTING_ACCOUNT_NONE, chat.chattingAccount)
        reply("tabChange", "1")
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals("all", chat.chattingAccount)
        assertSame(fragment, main.supportFragmentManager.findFragmentById(R.id.container))
        reply("logout")
        // Logging out removes the fragment from the container.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.container))
    }

    @Test
    fun comment() {
        val main = circle()
        val posts = main.findViewById<RecyclerView>(R.id.dynamicList)
        // Waits until both posts are shown.
        Stage.until { posts.childCount == 2 }
        val input = main.findViewById<EditText>(R.id.inputText)
        fun send(text: String) {
            input.setText(text)
            // Sending goes through the editor's send action rather than a button; idling lets the
            // result land.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND)
            Stage.idle()
        }
        // newest first: post 1 is the second
        posts.getChildAt(1).findViewById<View>(R.id.dynamicComment).performClick()
        Stage.idle()
        assertEquals("发表您的评论", input.hint)
        send("")
        // An empty comment is refused with a toast.
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast())
        send("辛苦")
        Stage.until { shadowOf(posts).innerText().contains("王医生：辛苦") }
        // replying to 刘医生's comment
        val comments = posts.getChildAt(1).findViewById<LinearLayout>(R.id.commentList)
        (0 until comments.childCount).map { comments.getChildAt(it) as TextView }.first { it.text.startsWith("刘医生") }.performClick()
        Stage.idle()
        assertEquals("@刘医生：", input.hint)
        send("谢谢")
        Stage.until { shadowOf(posts).innerText().contains("王医生 回复 刘医生：谢谢") }
        // The last stored comment has p_id 1.
        assertEquals(1, stage.api.list("comments").last()["p_id"])
    }
}
