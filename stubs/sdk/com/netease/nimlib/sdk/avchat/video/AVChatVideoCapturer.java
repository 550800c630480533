// Stand-in for the NetEase AV SDK (not served): a video source.
package com.netease.nimlib.sdk.avchat.video;

public abstract class AVChatVideoCapturer {
}
