// Stand-in for the NetEase AV SDK (not served): calls and rooms. It keeps what the app set in public fields and
// decides the answers: call2 / joinRoom2 need a logged-in account (else code 1000) and give a new chat id; call2 to
// an account marked offline fails with 11001; accept2 / sendControlCommand need the current call's id (else 404).
// Test hooks playing the other party (on the current call): standInOffline(account), standInIncomingCall(from,
// type, extra), standInCalleeAck(event), standInCallEstablished(), standInHangUp(), standInUserJoined(account),
// standInUserLeft(account), standInFirstVideoFrame(account), standInControl(account, command);
// standInReset() (NIMClient.standInReset() calls it) starts afresh.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVChatManager {
    private static AVChatManager instance = new AVChatManager();

    public boolean rtc, video, preview, speaker, mute, videoPublished = true;
    public final Map<String, Object> parameters = new HashMap<>();
    public AVChatVideoCapturer capturer;
    public IVideoRender localRender;
    public final Map<String, IVideoRender> remoteRenders = new HashMap<>();
    public String callAccount, room;
    public AVChatType callType;
    public AVChatNotifyOption callOption;
    /** The current call or room. */
    public AVChatData current;
    public final List<Long> accepted = new ArrayList<>(), hungUp = new ArrayList<>();
    /** Sent control commands as "chatId:command". */
    public final List<String> controls = new ArrayList<>();
    public final Set<String> offline = new HashSet<>();
    private long nextChatId = 1;

    public final List<Observer<AVChatCalleeAckEvent>> ackObservers = new ArrayList<>();
    public final List<Observer<AVChatCommonEvent>> hangUpObservers = new ArrayList<>();
    public final List<Observer<AVChatControlEvent>> controlObservers = new ArrayList<>();
    public final List<Observer<AVChatData>> incomingObservers = new ArrayList<>();
    public final List<AVChatStateObserverLite> stateObservers = new ArrayList<>();

    public static AVChatManager getInstance() { return instance; }

    public static void standInReset() { instance = new AVChatManager(); }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> o, boolean register) { NIMClient.observe(ackObservers, o, register); }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> o, boolean register) { NIMClient.observe(hangUpObservers, o, register); }

    public void observeControlNotification(Observer<AVChatControlEvent> o, boolean register) { NIMClient.observe(controlObservers, o, register); }

    public void observeIncomingCall(Observer<AVChatData> o, boolean register) { NIMClient.observe(incomingObservers, o, register); }

    public void observeAVChatState(AVChatStateObserverLite o, boolean register) { NIMClient.observe(stateObservers, o, register); }

    public void enableRtc() { rtc = true; }

    public void disableRtc() { rtc = false; }

    public void setParameters(AVChatParameters p) { parameters.putAll(p.values); }

    public void setParameter(String key, Object value) { parameters.put(key, value); }

    /**
     * An empty body, so the profile is dropped here, while the real SDK applies it to the channel.
     */
    public void setChannelProfile(int profile) {}

    public void stopPlayCapturedAudio() {}

    public void enableVideo() { video = true; }

    public void disableVideo() { video = false; }

    public void setupVideoCapturer(AVChatVideoCapturer c) { capturer = c; }

    /**
     * Mirror and scaling type are ignored here; the real SDK applies both when drawing the video.
     */
    public void setupLocalVideoRender(IVideoRender render, boolean mirror, int scalingType) { localRender = render; }

    public void setupRemoteVideoRender(String account, IVideoRender render, boolean mirror, int scalingType) { remoteRenders.put(account, render); }

    public void startVideoPreview() { preview = true; }

    public void stopVideoPreview() { preview = false; }

    public void setSpeaker(boolean on) { speaker = on; }

    public void muteLocalAudio(boolean muted) { mute = muted; }

    public void publishVideo() { videoPublished = true; }

    public void unpublishVideo() { videoPublished = false; }

    /**
     * No callee is rung here. The answer comes at once from local state and is posted to the main
     * looper, where the real SDK waits on its server.
     */
    public void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> cb) {
        callAccount = account;
        callType = type;
        callOption = option;
        String me = NIMClient.getService(AuthService.class).account;
        if (me == null) answer(cb, null, 1000);
        else if (offline.contains(account)) answer(cb, null, 11001);
        else answer(cb, current = new AVChatData(nextChatId++, account, type, option == null ? null : option.extendMessage), 200);
    }

    /**
     * Only the id is recorded and no media session starts. Unlike the real SDK, no
     * onCallEstablished follows.
     */
    public void accept2(long chatId, AVChatCallback<Void> cb) {
        if (!isCurrent(chatId)) { answer(cb, null, 404); return; }
        accepted.add(chatId);
        answer(cb, null, 200);
    }

    public void hangUp2(long chatId, AVChatCallback<Void> cb) {
        hungUp.add(chatId);
        if (isCurrent(chatId)) current = null;
        answer(cb, null, 200);
    }

    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> cb) {
        if (!isCurrent(chatId)) { answer(cb, null, 404); return; }
        controls.add(chatId + ":" + command);
        answer(cb, null, 200);
    }

    public void joinRoom2(String roomName, AVChatType type, AVChatCallback<AVChatData> cb) {
        String me = NIMClient.getService(AuthService.class).account;
        if (me == null) { answer(cb, null, 1000); return; }
        room = roomName;
        answer(cb, current = new AVChatData(nextChatId++, me, type, null), 200);
        // onJoinedChannel gets fixed values here (code 200, null file paths, 0), not a server's
        // join result.
        NIMClient.each(stateObservers, o -> o.onJoinedChannel(200, null, null, 0));
    }

    /**
     * The room name is ignored: whatever room or call is current is cleared.
     */
    public void leaveRoom2(String roomName, AVChatCallback<Void> cb) {
        room = null;
        current = null;
        answer(cb, null, 200);
    }

    private boolean isCurrent(long chatId) { return current != null && current.getChatId() == chatId; }

    /**
     * Only onSuccess or onFailed is ever called, never onException.
     */
    private static <T> void answer(AVChatCallback<T> cb, T result, int code) {
        if (cb == null) return;
        NIMClient.post(() -> {
            if (code == 200) cb.onSuccess(result);
            else cb.onFailed(code);
        });
    }

    // ---- test hooks: the other party ----

    public void standInOffline(String account) { offline.add(account); }

    public AVChatData standInIncomingCall(String from, AVChatType type, String extra) {
        AVChatData data = current = new AVChatData(nextChatId++, from, type, extra);
        NIMClient.each(incomingObservers, o -> o.onEvent(data));
        return data;
    }

    public void standInCalleeAck(AVChatEventType event) {
        if (event != AVChatEventType.CALLEE_ACK_AGREE) current = null;
        NIMClient.each(ackObservers, o -> o.onEvent(new AVChatCalleeAckEvent(event)));
    }

    public void standInCallEstablished() { NIMClient.each(stateObservers, AVChatStateObserverLite::onCallEstablished); }

    public void standInHangUp() {
        current = null;
        NIMClient.each(hangUpObservers, o -> o.onEvent(new AVChatCommonEvent()));
    }

    public void standInUserJoined(String account) { NIMClient.each(stateObservers, o -> o.onUserJoined(account)); }

    public void standInUserLeft(String account) { NIMClient.each(stateObservers, o -> o.onUserLeave(account, 0)); }

    public void standInFirstVideoFrame(String account) { NIMClient.each(stateObservers, o -> o.onFirstVideoFrameAvailable(account)); }

    public void standInControl(String account, byte command) {
        NIMClient.each(controlObservers, o -> o.onEvent(new AVChatControlEvent(account, command)));
    }
}
