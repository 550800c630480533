// Stand-in for the NetEase IM SDK (not served): one message (a class here); time and uuid are set when it is made.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import java.io.Serializable;
import java.util.UUID;

/**
 * Unlike the NIM SDK's IMMessage, which has setters for content and attachment, this stub fixes
 * every field except config when the constructor runs.
 */
public class IMMessage implements Serializable {
    private final String sessionId, fromAccount, content;
    private final SessionTypeEnum sessionType;
    private final MsgDirectionEnum direct;
    private final MsgTypeEnum msgType;
    private final MsgAttachment attachment;
    private final long time = System.currentTimeMillis();
    private final String uuid = UUID.randomUUID().toString();
    private CustomMessageConfig config;

    public IMMessage(String sessionId, SessionTypeEnum sessionType, String fromAccount, MsgDirectionEnum direct,
                     MsgTypeEnum msgType, String content, MsgAttachment attachment) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.fromAccount = fromAccount;
        this.direct = direct;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
    }

    public String getSessionId() { return sessionId; }

    public SessionTypeEnum getSessionType() { return sessionType; }

    public String getFromAccount() { return fromAccount; }

    public MsgDirectionEnum getDirect() { return direct; }

    public MsgTypeEnum getMsgType() { return msgType; }

    public String getContent() { return content; }

    public MsgAttachment getAttachment() { return attachment; }

    public long getTime() { return time; }

    public String getUuid() { return uuid; }

    public CustomMessageConfig getConfig() { return config; }

    public void setConfig(CustomMessageConfig config) { this.config = config; }
}
