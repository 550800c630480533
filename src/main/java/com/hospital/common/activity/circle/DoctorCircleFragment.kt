/*
 * Doctor-circle feed that pages through the user's posts ten at a time. Pull-to-refresh reloads
 * page 1 and a scroll listener fetches the next page. Commenting uses two bus messages: comment
 * stores the target and posts MSG_ADD_DYNAMIC_COMMENT, and the typed text returns as
 * MSG_ADD_DYNAMIC_COMMENT_FINISH. sendComment then submits it, refetches that one post and redraws
 * its row. page, lastPage and loading are shared by the refresh, scroll and load paths.
 */
package com.hospital.common.activity.circle

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hospital.common.R
import com.hospital.common.common.Msg
import com.hospital.common.customview.VH
import com.hospital.common.entry.DynamicComment
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * 医生圈: 动态和评论; 评论经 MainActivity 的输入框 (消息 10 打开, 消息 11 带回文字)
 */
class DoctorCircleFragment : Fragment() {
    /**
     * All loaded pages in server order.
     */
    private val posts = ArrayList<DynamicDetail>()
    /**
     * The last page loaded; lastPage from the server caps scrolling.
     */
    private var page = 1
    private var lastPage = 1
    /**
     * Guards only the scroll listener; pull-to-refresh loads even while a load is running.
     */
    private var loading = false

    /** 正在评论的动态 id 和回复的评论 id */
    private var commentTo: Pair<Int, Int?>? = null
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var dynamicList: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_doctor_circle, container, false)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener { load(1) }
        dynamicList = view.findViewById(R.id.dynamicList)
        dynamicList.layoutManager = LinearLayoutManager(inflater.context)
        dynamicList.adapter = DynamicAdapter()
        // 滑到底取下一页
        dynamicList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Loads only at the bottom, when idle and before the last page; e.g. page 2 of
                // lastPage 3 loads 3, then scrolling stops loading.
                if (!loading && page < lastPage && !rv.canScrollVertically(1)) load(page + 1)
            }
        })
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                // The finish message's obj is expected to be the comment text.
                if (msg.what == Msg.MSG_ADD_DYNAMIC_COMMENT_FINISH) sendComment(msg.obj as String)
            }
        })
        load(1)
        return view
    }

    override fun onDestroyView() {
        // Unregisters with the view, since onCreateView subscribes again each time the view is
        // rebuilt.
        RxBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun load(p: Int) {
        // Set before the request and cleared on both success and error.
        loading = true
        Api.getMyDynamicList(p, 10, {
            loading = false
            refreshLayout.isRefreshing = false
            // Page 1 replaces the list; later pages append.
            if (p == 1) posts.clear()
            posts.addAll(it.data)
            page = p
            // Without last_page the page just loaded is treated as the last one.
            lastPage = it.last_page ?: p
            dynamicList.adapter?.notifyDataSetChanged()
        }, {
            loading = false
            refreshLayout.isRefreshing = false
        })
    }

    // 评论动态(comment 为空)或回复评论: 打开 MainActivity 的输入框
    private fun comment(postId: Int, comment: DynamicComment?) {
        // Holds one pending target; a newer tap overwrites it, and a post-level comment stores a
        // null reply id.
        commentTo = postId to comment?.id
        // Carries the replied person's name, or null when commenting on the post itself.
        RxBus.getDefault().post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT, comment?.name))
    }

    private fun sendComment(text: String) {
        // Without a pending target the text is ignored. The target is cleared before the request,
        // so the same text can't be submitted twice.
        val (postId, pId) = commentTo ?: return
        commentTo = null
        // pId is null for a comment on the post itself.
        Api.addDynamicComment(text, postId, pId, {
            // 取回这条动态, 显示新评论
            Api.getDynamicDetail(postId, { post ->
                val i = posts.indexOfFirst { it.id == postId }
                // The post may have left the list through a refresh; then nothing is redrawn.
                if (i >= 0) {
                    posts[i] = post
                    dynamicList.adapter?.notifyItemChanged(i)
                }
            })
        }, { if (it is CustomException) ToastUtil.showToast(requireContext(), it.msg) })
    }

    private inner class DynamicAdapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = posts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_dynamic, parent, false))

        override fun onBindViewHolder(vh: VH, position: Int) {
            val post = posts[position]
            Glide.with(this@DoctorCircleFragment).load(post.head_pic)
                .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_logo_yingkang)).into(vh.v.findViewById<ImageView>(R.id.dynamicPortrait))
            vh.v.findViewById<TextView>(R.id.dynamicName).text = post.name
            vh.v.findViewById<TextView>(R.id.dynamicTime).text = post.created_at
            vh.v.findViewById<TextView>(R.id.dynamicContent).text = post.content
            // 只显示第一张图
            val image = vh.v.findViewById<ImageView>(R.id.dynamicImage)
            // A null or empty image list both hide the image view.
            val first = post.image?.firstOrNull()
            image.visibility = if (first == null) View.GONE else View.VISIBLE
            if (first != null) Glide.with(this@DoctorCircleFragment).load(first).into(image)
            vh.v.findViewById<View>(R.id.dynamicComment).setOnClickListener { comment(post.id, null) }
            val comments = vh.v.findViewById<LinearLayout>(R.id.commentList)
            // Rows are recycled, so old comment lines are cleared before rebuilding.
            comments.removeAllViews()
            post.has_many_comment.orEmpty().forEach { c ->
                val line = TextView(vh.v.context)
                // setPadding takes pixels, not dp.
                line.setPadding(12, 6, 12, 6)
                // A null p_name is a direct comment; otherwise the line reads "name 回复
                // p_name：content".
                line.text = if (c.p_name == null) "${c.name}：${c.content}" else "${c.name} 回复 ${c.p_name}：${c.content}"
                // Tapping a comment line starts a reply to it.
                line.setOnClickListener { comment(post.id, c) }
                comments.addView(line)
            }
        }
    }
}
