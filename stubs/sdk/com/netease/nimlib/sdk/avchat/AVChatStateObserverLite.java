// Stand-in for the NetEase AV SDK (not served): call/room state events (every method has an empty default).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the NetEase SDK, where an implementer has to define every one of these observer methods,
 * this stub gives all of them empty defaults, so an implementer may override only the ones it
 * needs.
 */
public interface AVChatStateObserverLite {
    default void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {}
    default void onUserJoined(String account) {}
    default void onUserLeave(String account, int event) {}
    default void onLeaveChannel() {}
    default void onProtocolIncompatible(int status) {}
    default void onDisconnectServer(int code) {}
    default void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {}
    default void onCallEstablished() {}
    default void onDeviceEvent(int code, String desc) {}
    default void onConnectionTypeChanged(int netType) {}
    default void onFirstVideoFrameAvailable(String account) {}
    default void onFirstVideoFrameRendered(String account) {}
    default void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {}
    default void onVideoFpsReported(String account, int fps) {}
    default boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) { return false; }
    default boolean onAudioFrameFilter(AVChatAudioFrame frame) { return false; }
    default void onAudioDeviceChanged(int device, Set<Integer> devices, boolean shouldSelect) {}
    default void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {}
    default void onSessionStats(AVChatSessionStats sessionStats) {}
    default void onLiveEvent(int event) {}
}
