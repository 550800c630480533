// Stand-in for JShare's cn.jiguang.share.android.api.JShareInterface (share service, not served).
// Test hook: the public list standInShared holds every share request, oldest first.
package cn.jiguang.share.android.api;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public class JShareInterface {
    public static final List<Shared> standInShared = Collections.synchronizedList(new ArrayList<>());

    public static void share(String platform, ShareParams params, PlatActionListener listener) {
        standInShared.add(new Shared(platform, params));
    }

    public static class Shared {
        public final String platform;
        public final ShareParams params;

        Shared(String platform, ShareParams params) {
            this.platform = platform;
            this.params = params;
        }
    }
}
