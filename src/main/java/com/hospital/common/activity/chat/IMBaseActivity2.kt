/*
 * Base chat screen shared by the inquiry, consultation, transfer and customer-service pages: it
 * owns the message list, input bar, tool grid and the NIM receive observer. Subclasses implement
 * sendMessage, which posts to their server API and on success calls sendNIMMessage. They also
 * implement updateMessageList, which usually calls loadMessages and ends in updateBaseMessageList.
 * Locally sent messages carry id 0 until a type 2 update brings the server's copy, which replaces
 * them. messages is the one list the adapter reads, and it changes only through addMessage and
 * updateBaseMessageList.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.VH
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.ImageUtils
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

/**
 * 聊天页基类: 消息列表(下拉取更早的)、输入框、工具栏; 服务器收下的消息经云信转给对方
 */
abstract class IMBaseActivity2 : BaseActivity() {
    /** 对方的云信账号 */
    val to_accid: String by lazy { intent.getStringExtra("to_accid") ?: "" }

    /** 收发消息的云信账号; 群聊为全体成员 */
    protected open val chatAccounts: List<String> by lazy { listOf(to_accid) }

    /** 工具栏是否有音视频通话 */
    protected open val canCall = false

    /**
     * Oldest first, so the newest message sits at the bottom of the list.
     */
    private val messages = ArrayList<ChatMessage>()
    /**
     * Set by setOnTipComming; tips arriving before a listener is set are dropped.
     */
    private var onTip: ((String) -> Unit)? = null
    /**
     * Empty until the avatar lookup answers; messages sent before then keep an empty portrait.
     */
    private var myPortrait = ""
    private lateinit var messageList: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var inputText: EditText

    /**
     * A replacement layout must still contain every view id this class looks up.
     */
    open fun getLayoutResource(): Int = R.layout.activity_review_consultation

    abstract fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?)

    /** 0 第一页, 1 更早的消息, 2 新消息 */
    abstract fun updateMessageList(type: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResource())
        // The bus subscription is keyed by this activity; only MSG_RELOGIN is acted on.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                // 被踢下线
                if (msg.what == Msg.MSG_RELOGIN) finish()
            }
        })
        findViewById<View>(R.id.toolbarBack).setOnClickListener { finish() }
        messageList = findViewById(R.id.messageList)
        messageList.layoutManager = LinearLayoutManager(this)
        messageList.adapter = MessageAdapter()
        refreshLayout = findViewById(R.id.refreshLayout)
        // Pull-to-refresh asks for older messages (type 1), not a reload of the first page.
        refreshLayout.setOnRefreshListener { updateMessageList(1) }
        inputText = findViewById(R.id.inputText)
        findViewById<View>(R.id.sendButton).setOnClickListener {
            val text = inputText.text.toString().trim()
            // Whitespace-only input is rejected; the trimmed text is what gets sent.
            if (text.isEmpty()) ToastUtil.showToast(this, "消息不能为空") else sendMessage(MsgTypeEnum.text, text, null)
        }
        val toolsList = findViewById<RecyclerView>(R.id.toolsList)
        toolsList.layoutManager = GridLayoutManager(this, 4)
        // Gallery (1) and camera (2) are always present. The call entry (3) appears only when a
        // subclass sets canCall, and listOfNotNull drops the null otherwise.
        toolsList.adapter = ToolsAdapter(listOfNotNull(
            Selection(1, "相册", android.R.drawable.ic_menu_gallery),
            Selection(2, "拍照", android.R.drawable.ic_menu_camera),
            if (canCall) Selection(3, "视频通话", android.R.drawable.ic_menu_call) else null
        ))
        findViewById<View>(R.id.toolsToggle).setOnClickListener {
            toolsList.visibility = if (toolsList.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Looks up the user's own avatar for outgoing bubbles.
        AppManager.getUserInfoList(listOf(LoginManager.yx_account)) {
            myPortrait = it[LoginManager.yx_account]?.avatar ?: ""
        }
        // Paired with the unregister (false) in onDestroy so the SDK stops calling into a finished
        // activity.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(receiveObserver, true)
    }

    override fun onDestroy() {
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(receiveObserver, false)
        super.onDestroy()
    }

    // 本聊天的提示(tip/custom, JSON)交给 setOnTipComming, 其他消息交给 onReceive
    private val receiveObserver = Observer<List<IMMessage>> { list ->
        val (tips, chat) = list.filter { it.sessionId in chatAccounts }
            .partition { it.msgType == MsgTypeEnum.tip || it.msgType == MsgTypeEnum.custom }
        // Example: a batch holding one custom and one text message for this session gives one tip
        // call and one onReceive call with the text.
        tips.forEach { onTip?.invoke(it.content) }
        if (chat.isNotEmpty()) onReceive(chat)
    }

    /** 收到对方消息: 取新消息 */
    protected open fun onReceive(list: List<IMMessage>) = updateMessageList(2)

    fun setOnTipComming(listener: (String) -> Unit) {
        onTip = listener
    }

    /** 服务器收下后: 显示这条消息并经云信转给对方 */
    fun sendNIMMessage(type: MsgTypeEnum, content: String, ext: Any?) {
        // Shows the message first, then sends one P2P message per account, so a group chat sends
        // the same message to each member separately.
        addSentMessage(type, content, ext)
        chatAccounts.forEach {
            // Only a File ext (an uploaded picture) produces an image message; anything else goes
            // out as text built from content.
            val msg = if (ext is File) MessageBuilder.createImageMessage(it, SessionTypeEnum.P2P, ext)
            else MessageBuilder.createTextMessage(it, SessionTypeEnum.P2P, content)
            NIMClient.getService(MsgService::class.java).sendMessage(msg, false)
        }
    }

    /** 显示自己发出的消息(id 0), 清空输入框 */
    protected fun addSentMessage(type: MsgTypeEnum, content: String, ext: Any?) {
        // Only text clears the input box; an image sent from the tool grid leaves typed text in
        // place.
        if (type == MsgTypeEnum.text) inputText.setText("")
        // id 0 marks a message not yet seen in a server page, so lastMsgId skips it and a type 2
        // update can replace it.
        addMessage(ChatMessage(0, type, MsgDirectionEnum.Out, myPortrait, System.currentTimeMillis(), content, ext))
    }

    protected fun addMessage(msg: ChatMessage) {
        messages.add(msg)
        messageList.adapter?.notifyDataSetChanged()
        // Jumps to the newest entry after every local add.
        messageList.scrollToPosition(messages.size - 1)
    }

    /**
     * list 按服务器顺序(新消息在前); 0 替换, 1 加在前面, 2 加在后面(换下已取回的本地消息)
     */
    fun updateBaseMessageList(type: Int, list: List<ChatMessage>) {
        // Ends the pull-to-refresh spinner for every type.
        refreshLayout.isRefreshing = false
        // Type 0 keeps the whole page. Types 1 and 2 drop ids already shown. The server's
        // newest-first order is then reversed to match the list. Example: shown ids [5,6], page
        // [7,6,5], type 2 gives add = [7].
        val add = list.filter { m -> type == 0 || messages.none { it.id == m.id } }.reversed()
        when (type) {
            0 -> {
                messages.clear()
                messages.addAll(add)
            }
            // Older messages are prepended.
            1 -> messages.addAll(0, add)
            2 -> {
                // Removes local id-0 echoes that came back with the same direction and content.
                // E.g. a sent "hi" (id 0, Out) goes when the page holds an Out "hi" with a real
                // id. Two identical local echoes are both removed by one server copy.
                messages.removeAll { p -> p.id == 0 && add.any { it.direct == p.direct && it.content == p.content } }
                messages.addAll(add)
            }
        }
        messageList.adapter?.notifyDataSetChanged()
        // Loading older messages (type 1) does not jump to the bottom.
        if (type != 1) messageList.scrollToPosition(messages.size - 1)
    }

    fun currentMessageCount() = messages.size

    /**
     * Id of the oldest shown message, or 0 when the list is empty or starts with a local echo.
     */
    fun firstMsgId() = messages.firstOrNull()?.id ?: 0

    /**
     * Newest message with a server id; local id-0 echoes are skipped, 0 if there is none.
     */
    fun lastMsgId() = messages.lastOrNull { it.id != 0 }?.id ?: 0

    /** 分页取服务器消息(每页 20): 0、2 取第一页, 1 取已显示条数之后的一页 */
    protected fun loadMessages(type: Int, out: (Message) -> Boolean, load: (Int, Int, (Page<Message>) -> Unit) -> Unit) {
        // For type 1 the page index comes from the shown count: 45 messages gives 45/20+1 = 3.
        // Local echoes are counted too. Types 0 and 2 always ask for page 1, the newest 20.
        load(if (type == 1) messages.size / 20 + 1 else 1, 20) { page ->
            updateBaseMessageList(type, page.data.map { toChatMessage(it, out(it)) })
        }
    }

    /** 服务器消息: type 1 文字, 其他图片 */
    protected fun toChatMessage(msg: Message, out: Boolean) = ChatMessage(
        msg.id, if (msg.type == 1) MsgTypeEnum.text else MsgTypeEnum.image,
        if (out) MsgDirectionEnum.Out else MsgDirectionEnum.In,
        msg.belongs_to_send?.head_pic ?: "", TimeUtils.string2Milliseconds(msg.created_at), msg.content, null
    )

    /** 服务器的消息类型: 文字 1, 图片 2 */
    protected fun typeCode(type: MsgTypeEnum) = if (type == MsgTypeEnum.text) 1 else 2

    protected fun toastError(e: Throwable) {
        // Only CustomException shows a toast; other errors show nothing.
        if (e is CustomException) ToastUtil.showToast(this, e.msg)
    }

    /** 关闭或打开输入 */
    fun setCanChat(canChat: Boolean) {
        findViewById<View>(R.id.inputBar).visibility = if (canChat) View.VISIBLE else View.GONE
        findViewById<View>(R.id.cannotChatTip).visibility = if (canChat) View.GONE else View.VISIBLE
        // Closing chat also hides the tool grid; reopening leaves it hidden until the toggle is
        // pressed.
        if (!canChat) findViewById<View>(R.id.toolsList).visibility = View.GONE
    }

    fun setCannotChatTip(tip: String) {
        findViewById<TextView>(R.id.cannotChatTip).text = tip
    }

    /** 输入栏的操作按钮(开处方) */
    fun setActionButtonClickListener(listener: () -> Unit) {
        // The button stays hidden until a listener is given.
        findViewById<View>(R.id.actionButton).visibility = View.VISIBLE
        findViewById<View>(R.id.actionButton).setOnClickListener { listener() }
    }

    fun audioChat(moduleType: Int) {
        AVBaseActivity.startOutCall(this, AudioActivity::class.java, 2, to_accid, 1000000, moduleType)
    }

    fun videoChat(moduleType: Int) {
        AVBaseActivity.startOutCall(this, VideoActivity::class.java, 3, to_accid, 1000000, moduleType)
    }

    // 相册或拍照的图片: 上传后作为图片消息发出
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks do nothing.
        if (resultCode != RESULT_OK) return
        val file = when (requestCode) {
            // 相册的图片先复制到缓存再上传
            ImageUtils.CODE_GALLERY_REQUEST -> data?.data?.let { uri ->
                File(cacheDir, "album.jpg").also { f -> contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { i.copyTo(it) } } }
            }
            // The camera writes its picture to ImageUtils.cameraFile, which is used as is.
            ImageUtils.CODE_CAMERA_REQUEST -> ImageUtils.cameraFile
            else -> null
        } ?: return
        // After upload the server URL becomes content and the local file becomes ext, so
        // sendNIMMessage builds an image message from the file. Each gallery pick overwrites the
        // same album.jpg.
        Api.uploadFile(1, file, { sendMessage(MsgTypeEnum.image, it.url, file) }, ::toastError)
    }

    private inner class MessageAdapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))

        /**
         * Every view's visibility is set both ways on each bind because recycled rows keep the
         * previous message's state.
         */
        override fun onBindViewHolder(vh: VH, position: Int) {
            val msg = messages[position]
            val out = msg.direct == MsgDirectionEnum.Out
            val image = msg.type == MsgTypeEnum.image
            vh.v.findViewById<TextView>(R.id.msgTime).text = TimeUtils.milliseconds2String(msg.time)
            vh.v.findViewById<LinearLayout>(R.id.msgRow).gravity = if (out) Gravity.END else Gravity.START
            // Outgoing rows show portraitOut, incoming rows portraitIn; the other portrait is
            // hidden.
            vh.v.findViewById<View>(if (out) R.id.portraitIn else R.id.portraitOut).visibility = View.GONE
            val portrait = vh.v.findViewById<ImageView>(if (out) R.id.portraitOut else R.id.portraitIn)
            portrait.visibility = View.VISIBLE
            Glide.with(this@IMBaseActivity2).load(msg.portrait)
                .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_logo_yingkang)).into(portrait)
            val text = vh.v.findViewById<TextView>(R.id.msgText)
            text.visibility = if (image) View.GONE else View.VISIBLE
            text.text = msg.content
            val picture = vh.v.findViewById<ImageView>(R.id.msgImage)
            picture.visibility = if (image) View.VISIBLE else View.GONE
            // For image messages content holds the picture address to load.
            if (image) Glide.with(this@IMBaseActivity2).load(msg.content).into(picture)
        }
    }

    /** 工具栏; 点击由 ToolsAdapterOnClickListener 处理 */
    inner class ToolsAdapter(private val list: List<Selection>) : RecyclerView.Adapter<VH>() {
        /**
         * Give ToolsAdapterOnClickListener access to the activity and its chat methods.
         */
        val activity: Activity get() = this@IMBaseActivity2
        val baseActivity: IMBaseActivity2 get() = this@IMBaseActivity2

        override fun getItemCount() = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_tool, parent, false))

        override fun onBindViewHolder(vh: VH, position: Int) {
            vh.v.findViewById<ImageView>(R.id.toolIcon).setImageResource(list[position].icon)
            vh.v.findViewById<TextView>(R.id.toolName).text = list[position].name
            // A new listener per bind carries the selection for this row.
            vh.v.setOnClickListener(ToolsAdapterOnClickListener(this, list[position]))
        }
    }
}
