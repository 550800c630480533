/*
 * Shows a share dialog and, once the user picks a target, builds share parameters from the page's
 * JSON (title, summary, herf, imageUrl). It loads the image with Glide as a 96x96 bitmap and
 * shares through JShareInterface. The share is sent with the image when loading succeeds, or
 * without it when loading fails, so either way it goes out once. The page is answered at once with
 * an empty string.
 */
package com.hospital.common.webview

import android.graphics.Bitmap
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.ShareParams
import cn.jiguang.share.qqmodel.QQ
import cn.jiguang.share.wechat.Wechat
import cn.jiguang.share.wechat.WechatMoments
import cn.jiguang.share.weibo.SinaWeibo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.hospital.common.dialog.ShareDialog
import org.json.JSONObject

class ShareDialogHandler(private val handler: MyJavaScriptHandler) : BridgeHandler {

    override fun handler(data: String?, function: CallBackFunction?) {
        // The lambda receives the chosen type; the JSON is parsed only at that point, so bad data
        // throws when a target is picked, not when the dialog opens.
        ShareDialog(handler.activity) { type ->
            val jsonObject = JSONObject(data)
            // 分享名称
            var shareName = ""
            // 分享参数
            val shareParams = ShareParams()
            // 分享类型
            shareParams.shareType = 3
            // 分享文本标题
            shareParams.title = jsonObject.getString("title")
            // 分享文本描述
            shareParams.text = jsonObject.getString("summary")
            // 分享网页路径
            shareParams.url = jsonObject.getString("herf")

            // Types 1 to 4 select QQ, WeChat, WeChat Moments and Weibo; any other value leaves
            // shareName empty, and then nothing is shared on either path.
            when (type) {
                1 -> {
                    shareName = QQ.Name
                }
                2 -> {
                    shareName = Wechat.Name
                }
                3 -> {
                    shareName = WechatMoments.Name
                }
                4 -> {
                    shareName = SinaWeibo.Name
                }

            }

            Glide.with(handler.activity).asBitmap().load(jsonObject.getString("imageUrl"))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide go on to hand the bitmap to the target
                            // below, which does the sharing.
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            if (shareName.isNotEmpty()) {
                                JShareInterface.share(shareName, shareParams, null)
                            }
                            // Returning false lets Glide also pass the failure to the target,
                            // which does not override that callback.
                            return false
                        }
                    })
                    .into(object : SimpleTarget<Bitmap>(96, 96) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                            shareParams.imageData = resource
                            if (shareName.isNotEmpty()) {

                                JShareInterface.share(shareName, shareParams, null)

                            }

                        }

                    })
        }.show()
        function?.onCallBack("")
    }

}
