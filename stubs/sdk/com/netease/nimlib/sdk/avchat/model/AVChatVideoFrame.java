// Stand-in for the NetEase AV SDK (not served): statistics / frame data (no members called).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
}
