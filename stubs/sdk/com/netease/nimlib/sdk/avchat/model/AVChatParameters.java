// Stand-in for the NetEase AV SDK (not served): session parameters (kept in values).
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

public class AVChatParameters {
    public static final String KEY_SERVER_VIDEO_RECORD = "server_video_record";
    public static final String KEY_SERVER_AUDIO_RECORD = "server_audio_record";
    public static final String KEY_SERVER_RECORD_MODE = "server_record_mode";
    public static final String KEY_SERVER_RECORD_SPEAKER = "server_record_speaker";
    public static final String KEY_AUDIO_HIGH_QUALITY = "audio_high_quality";
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "session_multi_mode_user_role";
    public static final String KEY_SESSION_LIVE_MODE = "session_live_mode";
    public static final String KEY_SESSION_LIVE_URL = "session_live_url";

    public final Map<String, Object> values = new HashMap<>();

    public void setBoolean(String key, boolean value) { values.put(key, value); }

    public void setInteger(String key, int value) { values.put(key, value); }

    public void setString(String key, String value) { values.put(key, value); }
}
