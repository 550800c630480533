// Stand-in for the NetEase AV SDK (not served): the call screens' video view.
package com.netease.nimlib.sdk.avchat.video;

import android.content.Context;
import android.util.AttributeSet;
import com.netease.nrtc.video.render.SurfaceViewRenderer;

public class AVChatSurfaceViewRenderer extends SurfaceViewRenderer {
    public AVChatSurfaceViewRenderer(Context context) { super(context); }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }
}
