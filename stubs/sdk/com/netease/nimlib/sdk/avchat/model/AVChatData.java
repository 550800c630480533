// Stand-in for the NetEase AV SDK (not served): one call or room: its id, the other account, the type and the caller's extra.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import java.io.Serializable;

public class AVChatData implements Serializable {
    private final long chatId;
    private final String account, extra;
    private final AVChatType chatType;

    public AVChatData(long chatId, String account, AVChatType chatType, String extra) {
        this.chatId = chatId;
        this.account = account;
        this.chatType = chatType;
        this.extra = extra;
    }

    public long getChatId() { return chatId; }

    public String getAccount() { return account; }

    public AVChatType getChatType() { return chatType; }

    public String getExtra() { return extra; }
}
