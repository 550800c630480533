// Stand-in for the NetEase AV SDK (not served): a video canvas; a plain view here.
package com.netease.nrtc.video.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View implements IVideoRender {
    public SurfaceViewRenderer(Context context) { super(context); }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }
}
