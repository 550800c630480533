// Stand-in for the NetEase IM SDK (not served): online-status observers (AuthService notifies them).
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import java.util.ArrayList;
import java.util.List;

public class AuthServiceObserver {
    public final List<Observer<StatusCode>> online = new ArrayList<>();

    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        NIMClient.observe(online, observer, register);
    }
}
