// Stand-in for JPush's cn.jpush.android.api.JPushInterface (push service, not served): keeps the
// alias and tags the app binds. Test hooks: standInAlias() (null when none), standInTags().
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static String alias;
    private static final Set<String> tags = new LinkedHashSet<>();

    public static synchronized void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static synchronized void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static synchronized void setTags(Context context, int sequence, Set<String> tags) {
        JPushInterface.tags.clear();
        JPushInterface.tags.addAll(tags);
    }

    public static synchronized void cleanTags(Context context, int sequence) {
        tags.clear();
    }

    public static synchronized String standInAlias() {
        return alias;
    }

    public static synchronized Set<String> standInTags() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }
}
