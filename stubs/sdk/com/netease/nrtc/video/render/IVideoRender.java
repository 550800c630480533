// Stand-in for the NetEase AV SDK (not served): a video canvas (no members called).
package com.netease.nrtc.video.render;

public interface IVideoRender {
}
