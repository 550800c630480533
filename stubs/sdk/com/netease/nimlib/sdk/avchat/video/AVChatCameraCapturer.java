// Stand-in for the NetEase AV SDK (not served): a camera source; front says which camera.
package com.netease.nimlib.sdk.avchat.video;

public class AVChatCameraCapturer extends AVChatVideoCapturer {
    public final boolean front;

    public AVChatCameraCapturer(boolean front) { this.front = front; }
}
