// Stand-in for the NetEase IM SDK (not served): login. Any non-empty account and token log in (else code 302);
// `account` is the logged-in account (null when logged out).
// Test hook: standInKickOut() logs out and sends KICKOUT to the online-status observers.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;

public class AuthService {
    public String account;

    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        String a = info.getAccount(), t = info.getToken();
        if (a == null || a.isEmpty() || t == null || t.isEmpty()) return new AbortableFuture<>(null, 302);
        account = a;
        status(StatusCode.LOGINED);
        return new AbortableFuture<>(info, 200);
    }

    public void logout() {
        account = null;
    }

    public void standInKickOut() {
        account = null;
        status(StatusCode.KICKOUT);
    }

    private void status(StatusCode code) {
        NIMClient.each(NIMClient.getService(AuthServiceObserver.class).online, o -> o.onEvent(code));
    }
}
