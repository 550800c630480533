// Stand-in for the NetEase AV SDK (not served): a hang-up notice (no members called).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCommonEvent {
}
