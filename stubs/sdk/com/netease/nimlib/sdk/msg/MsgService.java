// Stand-in for the NetEase IM SDK (not served): sending. A send succeeds when logged in (else code 1000) and
// the message is kept in `sent`; setChattingAccount is kept in chattingAccount / chattingType.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import java.util.ArrayList;
import java.util.List;

public class MsgService {
    public static final String MSG_CHATTING_ACCOUNT_ALL = "all";
    public static final String MSG_CHATTING_ACCOUNT_NONE = "none";

    public final List<IMMessage> sent = new ArrayList<>();
    public String chattingAccount;
    public SessionTypeEnum chattingType;

    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        if (NIMClient.getService(AuthService.class).account == null) return new AbortableFuture<>(null, 1000);
        sent.add(message);
        return new AbortableFuture<>(null, 200);
    }

    public void setChattingAccount(String account, SessionTypeEnum type) {
        chattingAccount = account;
        chattingType = type;
    }
}
