// Stand-in for the NetEase AV SDK (not served): makes camera sources.
package com.netease.nimlib.sdk.avchat.video;

public class AVChatVideoCapturerFactory {
    public static AVChatCameraCapturer createCameraCapturer(boolean front, boolean texture) {
        return new AVChatCameraCapturer(front);
    }
}
