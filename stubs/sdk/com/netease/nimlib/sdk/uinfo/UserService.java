// Stand-in for the NetEase IM SDK (not served): user profiles, kept in `users`. getUserInfo answers from what is
// kept; fetchUserInfo keeps an unknown account as a profile named by the account, with an empty avatar.
// Test hook: standInPutUser(account, name, avatar) registers a profile.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService {
    public final Map<String, NimUserInfo> users = new HashMap<>();

    public NimUserInfo getUserInfo(String account) {
        return users.get(account);
    }

    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        List<NimUserInfo> list = new ArrayList<>();
        for (String a : accounts) list.add(users.computeIfAbsent(a, k -> new NimUserInfo(k, k, "")));
        return new AbortableFuture<>(list, 200);
    }

    public void standInPutUser(String account, String name, String avatar) {
        users.put(account, new NimUserInfo(account, name, avatar));
    }
}
