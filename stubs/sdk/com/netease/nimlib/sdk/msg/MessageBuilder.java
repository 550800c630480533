// Stand-in for the NetEase IM SDK (not served): builds outgoing messages from the logged-in account.
// An image message carries the file's absolute path as its content.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import java.io.File;

public class MessageBuilder {
    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum type, String content, MsgAttachment attachment) {
        return out(sessionId, type, MsgTypeEnum.custom, content, attachment);
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum type, String text) {
        return out(sessionId, type, MsgTypeEnum.text, text, null);
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum type, File file) {
        // Here the path becomes the content and the attachment stays null, unlike the NIM SDK,
        // which carries the image in an attachment.
        return out(sessionId, type, MsgTypeEnum.image, file.getAbsolutePath(), null);
    }

    private static IMMessage out(String sessionId, SessionTypeEnum type, MsgTypeEnum msgType, String content, MsgAttachment a) {
        String from = NIMClient.getService(AuthService.class).account;
        return new IMMessage(sessionId, type, from, MsgDirectionEnum.Out, msgType, content, a);
    }
}
