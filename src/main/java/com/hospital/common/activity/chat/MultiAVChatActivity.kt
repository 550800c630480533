/*
 * Runs a multi-party audio or video room through the NIM AVChat SDK for the consultation or ward
 * round described by the TeamChatData in the intent. onCreate builds the toolbar and controls,
 * registers the state and control observers, loads user profiles and joins the room; for the
 * sponsor it also messages the other participants. SDK callbacks add, remove and flip entries in
 * listVideoLive, and each change triggers a full adapter refresh, so the grid spans, the tile
 * layout and the video or avatar shown are all recomputed from that list. AppManager.chatId holds
 * the joined channel id that control commands are sent on; it is set when joinRoom2 succeeds and
 * cleared in leaveRoom, which onDestroy calls before unregistering the observers.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.record.CheckReportListActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.VH
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.TeamChatData
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleAVChatCallback
import com.hospital.common.util.ScreenUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats
import com.netease.nimlib.sdk.avchat.model.AVChatParameters
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import com.netease.nrtc.video.render.IVideoRender
import com.netease.nrtc.video.render.TextureViewRenderer
import com.vise.log.ViseLog
import org.json.JSONObject

/**
 * 多人咨询
 */
class MultiAVChatActivity : BaseActivity() {

    /**
     * Read from the intent on first access; start() stores it under the same key, and the non-null
     * cast requires that extra to be present.
     */
    private val teamChatData by lazy { intent.getSerializableExtra("teamChatData") as TeamChatData }

    private var isJoin = false
    /**
     * Both capturers are created when the activity is constructed; joinRoom installs the front one
     * for video chats and the changeCamera button swaps between them.
     */
    private var mFrontVideoCapturer: AVChatCameraCapturer? = AVChatVideoCapturerFactory.createCameraCapturer(true, true)
    private var mBackVideoCapturer: AVChatCameraCapturer? = AVChatVideoCapturerFactory.createCameraCapturer(false, true)
    //成员
    private val listVideoLive: MutableList<VideoLive> = mutableListOf()
    /**
     * Profiles keyed by account, filled asynchronously in onCreate; tiles showing an avatar read
     * from it, so tiles bound before it fills are rebound when the profiles arrive.
     */
    private val mapUser = mutableMapOf<String, NimUserInfo>()

    /**
     * Handles control commands sent by other participants on the current channel. Command 5 marks
     * the sender's tile as video and 8 as audio, matching what the changeToAudio button sends.
     * Command 100 is what endConsultation sends, so every receiving client closes its screen, and
     * onDestroy then leaves the room.
     */
    private val callControlObserver = Observer<AVChatControlEvent> {
        //收到对方的音视频切换指令
        val controlCommand = it.controlCommand.toInt()
        if (controlCommand == 8
                || controlCommand == 5) {
            // Every entry with the sender's account is updated, then the whole grid is rebound so
            // updateVideoLive attaches a renderer or shows the avatar.
            listVideoLive.forEach { live ->
                if (live.account == it.account) {
                    if (controlCommand == 5) live.isAudio = false
                    if (controlCommand == 8) live.isAudio = true
                }
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
        if (controlCommand == 100)  {
            //通知管理层-----结束会诊
            if (AppManager.appType == 2) RxBus.getDefault().post(Msg(Msg.MSG_END_CONSULTATION, teamChatData.chat_id))
            finish()
        }
    }

    private val avChatStateObserver = object : AVChatStateObserverLite {
        // Fires once the local user is in the channel; the local tile is added here, showing an
        // avatar for chat_type 2 and the camera preview otherwise.
        override fun onJoinedChannel(code: Int, audioFile: String?, videoFile: String?, elapsed: Int) {
            ViseLog.d("onJoinedChannel")
            listVideoLive.add(VideoLive(LoginManager.yx_account, true, teamChatData.chat_type == 2))
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onCallEstablished() {
            //通话建立
            ViseLog.d("onCallEstablished")
        }

        override fun onNetworkQuality(account: String?, quality: Int, stats: AVChatNetworkStats?) {
            //网络状态发生变化
        }

        // Remote tiles start in avatar mode and switch to video only in
        // onFirstVideoFrameAvailable, so a participant who never sends a video frame keeps showing
        // an avatar.
        override fun onUserJoined(account: String) {
            //用户加入
            ViseLog.d("onUserJoined")
            listVideoLive.add(VideoLive(account, false, true))
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onUserLeave(account: String?, event: Int) {
            //对方离开
            ViseLog.d("onUserLeave")
            // The scan keeps the last entry matching the account and removes only that one; a null
            // or unknown account removes nothing, but the grid is still refreshed.
            var p: VideoLive? = null
            listVideoLive.forEach {
                if (account == it.account) p = it
            }
            p?.let {
                listVideoLive.remove(it)
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onFirstVideoFrameAvailable(account: String?) {
            //收到对方的第一帧画面，切换为视频显示
            ViseLog.d("onFirstVideoFrameAvailable--->$account")
            // Setting isAudio to false makes the next bind attach a remote renderer for this
            // account through setupRemoteVideoRender.
            listVideoLive.forEach {
                if (it.account == account) it.isAudio = false
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onAudioFrameFilter(frame: AVChatAudioFrame?): Boolean {
            //音频各帧回调
            return false
        }

        override fun onVideoFrameFilter(frame: AVChatVideoFrame?, maybeDualInput: Boolean): Boolean {
            //视频各帧回调
            return false
        }

        override fun onConnectionTypeChanged(netType: Int) {
            //网络状态改变
        }

        override fun onDeviceEvent(code: Int, desc: String?) {
            //设备事件
        }

        override fun onLiveEvent(event: Int) {
            //直播事件回调
        }

        override fun onFirstVideoFrameRendered(account: String?) {
            //对方的第一帧画面已渲染
        }

        override fun onVideoFrameResolutionChanged(account: String?, width: Int, height: Int, rotate: Int) {
            //视频画面变化
            //画面大小或方向改变
        }

        override fun onVideoFpsReported(account: String?, fps: Int) {
            //收到对方的帧率，单位fps
        }

        override fun onLeaveChannel() {
            //离开房间
        }

        override fun onProtocolIncompatible(status: Int) {
            //协议不匹配
        }

        override fun onDisconnectServer(code: Int) {
            //音视频服务器断开
        }

        override fun onAudioDeviceChanged(device: Int, set: MutableSet<Int>?, shouldSelect: Boolean) {
            //音频设备变更
        }

        override fun onReportSpeaker(speakers: MutableMap<String, Int>?, mixedEnergy: Int) {
            //实时发言人语音能量信息回调
        }

        override fun onSessionStats(sessionStats: AVChatSessionStats?) {
            //会话统计数据
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_avchat)
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorWhite)
                .keyboardEnable(true)
                .init()
        // module_type 1 labels the screen 会诊 and any other value 查房; the same test picks the
        // subtitle text and the dialog type in endConsultation.
        findViewById<TextView>(R.id.toolbarTitle).text = if (teamChatData.module_type == 1) "会诊" else "查房"
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            onBackPressed()
        }
        // Only with appType 2 does this screen report status 1 to the server and show the case and
        // report shortcuts, both of which open for the same patient_id.
        if (AppManager.appType == 2) {
            //UPDATE_CONSULTATION_STATUS 1进入会诊 2结束会诊
            Api.updateDoctorStatus(1, {})
            findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
            findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                intent.putExtra("patientId", teamChatData.patient_id)
                startActivity(intent)
            }
            findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                val intent = Intent(this, CheckReportListActivity::class.java)
                intent.putExtra("patientId", teamChatData.patient_id)
                startActivity(intent)
            }
        }
        findViewById<TextView>(R.id.toolbarSubtitle).text = if (teamChatData.module_type == 1) "结束会诊" else "结束查房"
        // The subtitle is hidden right after it is configured, so for the sponsor the ending
        // action is reached through the hungUp button.
        findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.GONE
        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
            endConsultation()
        }
        //注册监听
        AVChatManager.getInstance().observeAVChatState(avChatStateObserver, true)
        //监控对方音视频切换
        AVChatManager.getInstance().observeControlNotification(callControlObserver, true)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val gridLayoutManager = GridLayoutManager(this, 6)
        // Six columns let one grid hold one to six tiles. With 3 tiles the first spans 6 (a full
        // row) and the other two take 3 each; with 5 the first two take 3 each and the last three
        // take 2 each; 2 or 4 tiles take 3 each and 6 tiles take 2 each; 1 tile, or more than 6,
        // takes a full row each.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (listVideoLive.size) {
                    3 -> return if (position < 1) 6 else 3
                    2, 4 -> return 3
                    5 -> return if (position < 2) 3 else 2
                    6 -> return 2
                }
                return 6
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        // The adapter reads listVideoLive directly, so every change to that list must be followed
        // by notifyDataSetChanged, as the observers and buttons do.
        recyclerView.adapter = VideoLiveAdapter()
        //获取云信账号信息
        val list = mutableListOf<String>()
        // The patient account plus every listed account is fetched; the callback merges the
        // profiles into mapUser and rebinds so the avatars appear.
        list.add(teamChatData.patient_accid)
        list.addAll(teamChatData.account_list)
        AppManager.getUserInfoList(list) {
            mapUser.putAll(it)
            recyclerView.adapter?.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.agree).visibility = View.GONE
        // The observers are registered above, before joinRoom starts the RTC session that drives
        // them.
        joinRoom()
        // Only the sponsor gets the ending action and sends invitations; other participants get a
        // hang-up that goes through the last-person check in onBackPressed.
        if (teamChatData.is_sponsor) {
            //挂断
            findViewById<TextView>(R.id.hungUp).text = "结束会诊"
            findViewById<TextView>(R.id.hungUp).setOnClickListener {
                endConsultation()
            }

            //发出会诊通知
            notifyOther()

        } else {
            findViewById<TextView>(R.id.hungUp).text = "挂断"
            findViewById<TextView>(R.id.hungUp).setOnClickListener {
                onBackPressed()
            }
        }
        // chat_type 3 is the only value treated as video here, in joinRoom and in leaveRoom; the
        // audio toggle is hidden in both branches, and only the camera switch depends on the type.
        if (teamChatData.chat_type == 3) {
            //视频通话
            //切换音频
            findViewById<TextView>(R.id.changeToAudio).visibility = View.GONE
            //切换摄像头
            findViewById<TextView>(R.id.changeCamera).visibility = View.VISIBLE
        } else {
            //音频通话
            //切换音频
            findViewById<TextView>(R.id.changeToAudio).visibility = View.GONE
            //切换摄像头
            findViewById<TextView>(R.id.changeCamera).visibility = View.GONE
        }
        //静音
        findViewById<TextView>(R.id.mute).setOnClickListener {
            // The button's selected state is the mute flag, so the SDK is given the new state
            // after the toggle.
            findViewById<TextView>(R.id.mute).isSelected = !findViewById<TextView>(R.id.mute).isSelected
            AVChatManager.getInstance().muteLocalAudio(findViewById<TextView>(R.id.mute).isSelected)
        }
        //切换音频
        findViewById<TextView>(R.id.changeToAudio).setOnClickListener {
            // Selected means the camera is off: the preview stops and video is unpublished,
            // command 8 tells the others to show this user's avatar, the camera switch is hidden
            // and the local tile goes to avatar mode. Deselecting reverses each step and sends 5.
            findViewById<TextView>(R.id.changeToAudio).isSelected = !findViewById<TextView>(R.id.changeToAudio).isSelected
            if (findViewById<TextView>(R.id.changeToAudio).isSelected) {
                AVChatManager.getInstance().stopVideoPreview()
                AVChatManager.getInstance().unpublishVideo()
            } else {
                AVChatManager.getInstance().startVideoPreview()
                AVChatManager.getInstance().publishVideo()
            }
            //关摄像头时发送切换成语音的控制指令，否则发送切换成视频的控制指令
            AVChatManager.getInstance().sendControlCommand(AppManager.chatId, if (findViewById<TextView>(R.id.changeToAudio).isSelected) 8.toByte() else 5.toByte(), SimpleAVChatCallback<Void?>("发送通话控制") {
                ViseLog.d("发送通话控制成功")
            })
            findViewById<TextView>(R.id.changeCamera).visibility = if (findViewById<TextView>(R.id.changeToAudio).isSelected) View.GONE else View.VISIBLE
            listVideoLive.forEach {
                if (it.isLocal) {
                    it.isAudio = findViewById<TextView>(R.id.changeToAudio).isSelected
                }
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
        //切换摄像头
        findViewById<TextView>(R.id.changeCamera).setOnClickListener {
            findViewById<TextView>(R.id.changeCamera).isSelected = !findViewById<TextView>(R.id.changeCamera).isSelected
            // The preview is stopped before the capturer is replaced and restarted afterwards;
            // selected picks the back camera, unselected the front one.
            AVChatManager.getInstance().stopVideoPreview()
            AVChatManager.getInstance().setupVideoCapturer(if (findViewById<TextView>(R.id.changeCamera).isSelected) mBackVideoCapturer else mFrontVideoCapturer)
            AVChatManager.getInstance().startVideoPreview()
        }
    }

    //通知其他会诊人员
    private fun notifyOther() {
        // Recipients are the patient and every listed account except the current user; the check
        // inside the loop excludes the current user again, which also covers the patient account.
        val list = mutableListOf<String>()
        list.add(teamChatData.patient_accid)
        list.addAll(teamChatData.account_list.filter {
            it != LoginManager.yx_account
        })
        list.forEach {
            if (it != LoginManager.yx_account) {
                //发送单聊消息
                val obj = JSONObject()
                obj.put("type", Msg.CUSTOM_ENTER_CONSULTATION)
                // The payload sent to every recipient carries is_sponsor = false.
                obj.put("data", Gson().toJson(teamChatData.copy(is_sponsor = false)))
                // Each invitation is a P2P custom message whose body is a JSON object holding the
                // type constant and the serialized TeamChatData.
                val message = MessageBuilder.createCustomMessage(it, SessionTypeEnum.P2P, obj.toString(), null)
                val config = CustomMessageConfig()
                // Push is turned off for these messages, and all three send callbacks are empty,
                // so a failed send is neither retried nor reported.
                config.enablePush = false// 不推送
                message.config = config
                //发送自定义消息
                NIMClient.getService(MsgService::class.java).sendMessage(message, false).setCallback(object : RequestCallback<Void?> {
                    override fun onSuccess(param: Void?) {
                        //调用成功，发送消息成功
                    }

                    override fun onFailed(code: Int) {
                        //调用失败，发送消息失败
                    }

                    override fun onException(exception: Throwable) { //错误，发送消息失败
                    }
                })
            }
        }
    }

    //结束会诊操作
    private fun endConsultation() {
        //结束会诊：创建人的操作
        val dialog = ConfirmDialog()
        val bundle = Bundle()
        // Type 3 or 4 follows module_type, as the toolbar title does.
        bundle.putInt("type", if(teamChatData.module_type == 1) 3 else 4)
        dialog.arguments = bundle
        // Only choice 1 ends the session. Command 100 goes out on the channel so the other clients
        // close through callControlObserver, then the server is told. Inside that callback the end
        // is broadcast over RxBus and the screen finishes, which runs leaveRoom from onDestroy.
        dialog.setListener { i, _ ->
            if (i == 1) {
                AVChatManager.getInstance().sendControlCommand(AppManager.chatId, 100, SimpleAVChatCallback<Void?>("发送通话控制") {
                    ViseLog.d("发送通话控制成功")
                })
                Api.endConsultation(teamChatData.module_type, teamChatData.chat_id, {
                    //通知管理层-----结束会诊
                    RxBus.getDefault().post(Msg(Msg.MSG_END_CONSULTATION, teamChatData.chat_id))
                    finish()
                })
            }
        }.show(supportFragmentManager, "ConfirmDialog")
    }

    override fun onBackPressed() {
        // appType 1 asks for confirmation first; otherwise the same exit logic runs directly.
        if (AppManager.appType == 1) {
            //退出会诊前确认
            val dialog = ConfirmDialog()
            val bundle = Bundle()
            bundle.putString("content", "您确定退出会诊嘛？")
            bundle.putInt("type", 100)
            dialog.arguments = bundle
            dialog.setListener { i, _ ->
                if (i == 1) {
                    //最后一人离开时直接结束会诊
                    if (listVideoLive.size <= 1) {
                        // A size of 0 or 1 means no remote tiles remain: either the local tile is
                        // the only one or onJoinedChannel has not fired yet. Leaving then also
                        // ends the session on the server, and the activity closes inside that
                        // call's callback.
                        Api.endConsultation(teamChatData.module_type, teamChatData.chat_id, {
                            //通知管理层-----结束会诊
                            if (AppManager.appType == 2) RxBus.getDefault().post(Msg(Msg.MSG_END_CONSULTATION, teamChatData.chat_id))
                            super.onBackPressed()
                        })
                    } else {
                        super.onBackPressed()
                    }
                }
            }.show(supportFragmentManager, "ConfirmDialog")
        } else {
            //最后一人离开时直接结束会诊
            if (listVideoLive.size <= 1) {
                // Same rule as the confirmed path: with at most one tile, super.onBackPressed
                // waits for the Api.endConsultation callback.
                Api.endConsultation(teamChatData.module_type, teamChatData.chat_id, {
                    //通知管理层-----结束会诊
                    if (AppManager.appType == 2) RxBus.getDefault().post(Msg(Msg.MSG_END_CONSULTATION, teamChatData.chat_id))
                    super.onBackPressed()
                })
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Every item uses the same layout, chosen from the current item count: 0 or 1 tile use
     * item_video_live0, 2 use item_video_live2, 3 or 4 use item_video_live4, 5 or 6 use
     * item_video_live6, and more fall back to item_video_live0. The layout id doubles as the view
     * type, so onCreateViewHolder inflates it directly.
     */
    inner class VideoLiveAdapter : RecyclerView.Adapter<VH>() {

        override fun getItemViewType(position: Int): Int {
            return when (itemCount) {
                0, 1 -> R.layout.item_video_live0
                2 -> R.layout.item_video_live2
                3, 4 -> R.layout.item_video_live4
                5, 6 -> R.layout.item_video_live6
                else -> R.layout.item_video_live0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(this@MultiAVChatActivity).inflate(viewType, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int {
            return listVideoLive.size
        }

        /**
         * Each layout names its renderer and cover image differently, so the ids are chosen per
         * view type before the shared updateVideoLive does the binding.
         */
        override fun onBindViewHolder(vh: VH, position: Int) {
            when (getItemViewType(position)) {
                R.layout.item_video_live2 -> {
                    val render = vh.v.findViewById<TextureViewRenderer>(R.id.renderer2)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage2)
                    updateVideoLive(position, render, coverImage)
                }
                R.layout.item_video_live4 -> {
                    val render = vh.v.findViewById<TextureViewRenderer>(R.id.renderer4)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage4)
                    updateVideoLive(position, render, coverImage)
                }
                R.layout.item_video_live6 -> {
                    val render = vh.v.findViewById<TextureViewRenderer>(R.id.renderer6)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage6)
                    updateVideoLive(position, render, coverImage)
                }
                R.layout.item_video_live0 -> {
                    val render = vh.v.findViewById<TextureViewRenderer>(R.id.renderer0)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage0)
                    updateVideoLive(position, render, coverImage)
                }
            }
        }
    }

    /**
     * A video tile hides the cover and binds an SDK renderer: the local user's view gets the
     * preview, which is started again on each bind, and a remote tile is bound to that account. An
     * audio tile shows the circular avatar from mapUser at 60dp, with the app logo as placeholder
     * while it loads.
     */
    private fun updateVideoLive(position: Int, render: IVideoRender, coverImage: ImageView) {
        val videoLive = listVideoLive[position]
        if (!videoLive.isAudio) {
            //展示视频
            coverImage.visibility = View.GONE
            if (videoLive.isLocal) {
                AVChatManager.getInstance().setupLocalVideoRender(render, false, 1)
                AVChatManager.getInstance().startVideoPreview()
            } else {
                AVChatManager.getInstance().setupRemoteVideoRender(videoLive.account, render, false, 1)
            }
        } else {
            coverImage.visibility = View.VISIBLE
            val userInfo = mapUser[videoLive.account]
            Glide.with(this)
                    .load(userInfo?.avatar)
                    .circleCrop()
                    .override(ScreenUtils.dip2px(this, 60f))
                    .placeholder(R.mipmap.ic_logo_yingkang)
                    .into(coverImage)
        }
    }

    /**
     * Reports status 2 only for appType 2, then clears the shared chatId, stops video for video
     * chats, leaves the room and disables RTC; onDestroy calls it so the room is left whenever the
     * activity is destroyed.
     */
    private fun leaveRoom() {
        //UPDATE_CONSULTATION_STATUS 1进入会诊 2结束会诊
        if (AppManager.appType == 2) Api.updateDoctorStatus(2, {
            ViseLog.d("更改状态成功!")
        })
        AppManager.chatId = 0
        if (teamChatData.chat_type == 3) {
            AVChatManager.getInstance().stopVideoPreview()
            AVChatManager.getInstance().disableVideo()
        }
        AVChatManager.getInstance().leaveRoom2(teamChatData.room_id, SimpleAVChatCallback<Void?>("离开房间") {
            ViseLog.d("离开房间成功")
        })
        AVChatManager.getInstance().disableRtc()
    }

    private fun joinRoom() {
        // RTC is enabled before any parameter or video setup below; leaveRoom undoes it with
        // disableRtc.
        AVChatManager.getInstance().enableRtc()
        val avChatParam = AVChatParameters()
        // Video chats record both video and audio on the server and other chats record audio only;
        // the keys set after this branch apply to both.
        if (teamChatData.chat_type == 3) {
            //需要录视频
            avChatParam.setBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD, true)
            //需要录语音
            avChatParam.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true)
        } else {
            avChatParam.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true)
        }
        //设置录制模式
        avChatParam.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 1)
        //设置服务器端混音的录制
        avChatParam.setBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER, true)
        //设置音频高音质
        avChatParam.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)
        // chat_type 2 routes sound to the speaker.
        if (teamChatData.chat_type == 2) {
            //音频通话模式，设置打开扬声器
            AVChatManager.getInstance().setSpeaker(true)
        }
        //设置多人会话中的用户角色
        AVChatManager.getInstance().setParameter(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0)
        AVChatManager.getInstance().setParameters(avChatParam)
        AVChatManager.getInstance().setChannelProfile(0)
        AVChatManager.getInstance().stopPlayCapturedAudio()
        // Video is enabled and the front camera installed before joining, so the local preview can
        // start when the local tile is bound.
        if (teamChatData.chat_type == 3) {
            AVChatManager.getInstance().enableVideo()
            AVChatManager.getInstance().setupVideoCapturer(mFrontVideoCapturer)
        }
        //加入到房间
        AVChatManager.getInstance().joinRoom2(teamChatData.room_id, if (teamChatData.chat_type == 3) AVChatType.VIDEO else AVChatType.AUDIO, SimpleAVChatCallback<AVChatData>("加入房间") {
            ViseLog.d("加入房间成功")
            // Stores the channel id used by every sendControlCommand on this screen; the sponsor
            // also uploads it to the server, with chat_id converted to Int.
            AppManager.chatId = it.chatId
            if (teamChatData.is_sponsor) {
                //通知服务器ChatId
                Api.uploadChannelId(teamChatData.chat_id.toInt(), teamChatData.module_type, it.chatId.toString(), {}, {})
            }
        })
    }

    override fun onDestroy() {
        // The room is left before the observers are unregistered.
        leaveRoom()
        AVChatManager.getInstance().observeAVChatState(avChatStateObserver, false)
        AVChatManager.getInstance().observeControlNotification(callControlObserver, false)
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }

    /**
     * One grid tile: account identifies the participant, isLocal selects the local preview over
     * remote rendering, and isAudio chooses the avatar over video; only isAudio changes after
     * creation.
     */
    data class VideoLive(val account: String, val isLocal: Boolean, var isAudio: Boolean)

    companion object {
        /**
         * Entry point that stores TeamChatData as the intent extra read by teamChatData.
         */
        fun start(activity: Activity, teamChatData: TeamChatData) {
            val intent = Intent(activity, MultiAVChatActivity::class.java)
            intent.putExtra("teamChatData", teamChatData)
            activity.startActivity(intent)
        }
    }
}
