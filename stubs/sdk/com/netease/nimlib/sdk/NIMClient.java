// Stand-in for the NetEase IM SDK (not served): the service registry, plus the stand-in's main-looper helpers.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Test hook: standInReset() forgets every service (login, messages, users, observers) and the AV state. */
public class NIMClient {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized <T> T getService(Class<T> c) {
        return c.cast(services.computeIfAbsent(c, k -> {
            try { return k.getDeclaredConstructor().newInstance(); } catch (Exception e) { throw new RuntimeException(e); }
        }));
    }

    public static synchronized void standInReset() {
        services.clear();
        AVChatManager.standInReset();
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static <T> void observe(List<T> list, T o, boolean register) {
        if (!register) list.remove(o);
        else if (!list.contains(o)) list.add(o);
    }

    /** Hands the event to a copy of the list, on the main looper. */
    public static <T> void each(List<T> list, Consumer<T> c) {
        List<T> copy = new ArrayList<>(list);
        post(() -> { for (T o : copy) c.accept(o); });
    }
}
