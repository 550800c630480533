// Stand-in for the NetEase IM SDK (not served): incoming-message observers.
// Test hooks: standInReceive(from, msgType, content) delivers a P2P message from `from`;
// standInReceive(sessionId, sessionType, from, msgType, content) any session's. Both return the message.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgServiceObserve {
    public final List<Observer<List<IMMessage>>> receive = new ArrayList<>();

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        NIMClient.observe(receive, observer, register);
    }

    public IMMessage standInReceive(String from, MsgTypeEnum msgType, String content) {
        return standInReceive(from, SessionTypeEnum.P2P, from, msgType, content);
    }

    public IMMessage standInReceive(String sessionId, SessionTypeEnum sessionType, String from, MsgTypeEnum msgType, String content) {
        IMMessage m = new IMMessage(sessionId, sessionType, from, MsgDirectionEnum.In, msgType, content, null);
        NIMClient.each(receive, o -> o.onEvent(Collections.singletonList(m)));
        return m;
    }
}
