// Stand-in for the NetEase AV SDK (not served): a video canvas; a plain view here.
package com.netease.nrtc.video.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TextureViewRenderer extends View implements IVideoRender {
    public TextureViewRenderer(Context context) { super(context); }

    public TextureViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }
}
