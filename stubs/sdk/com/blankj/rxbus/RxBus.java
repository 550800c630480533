// Stand-in for com.blankj:rxbus (not served): an event bus handed on to RxJava 2. A callback gets the
// posted events whose class fits its type argument and whose tag equals its own (untagged with untagged);
// with a scheduler through observeOn, else synchronously on the posting thread.
package com.blankj.rxbus;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public final class RxBus {
    private static final RxBus DEFAULT = new RxBus();
    // each post travels as {event, tag}
    private final Subject<Object[]> bus = PublishSubject.<Object[]>create().toSerialized();
    private final Map<Object, CompositeDisposable> subscriptions = new IdentityHashMap<>();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public <T> void subscribe(Object subscriber, Callback<T> callback) {
        subscribe(subscriber, "", null, callback);
    }

    public <T> void subscribe(Object subscriber, Scheduler scheduler, Callback<T> callback) {
        subscribe(subscriber, "", scheduler, callback);
    }

    @SuppressWarnings("unchecked")
    public <T> void subscribe(Object subscriber, String tag, Scheduler scheduler, final Callback<T> callback) {
        final Class<?> type = eventType(callback.getClass());
        final String key = tag == null ? "" : tag;
        Observable<Object> events = bus.filter(e -> key.equals(e[1]) && type.isInstance(e[0])).map(e -> e[0]);
        if (scheduler != null) events = events.observeOn(scheduler);
        // a failing callback is logged and stays subscribed
        Disposable d = events.subscribe(e -> {
            try {
                callback.onEvent((T) e);
            } catch (RuntimeException ex) {
                Log.e("RxBus", "callback failed on " + e, ex);
            }
        });
        synchronized (subscriptions) {
            CompositeDisposable all = subscriptions.get(subscriber);
            if (all == null) subscriptions.put(subscriber, all = new CompositeDisposable());
            all.add(d);
        }
    }

    public void post(Object event) {
        post(event, "");
    }

    public void post(Object event, String tag) {
        bus.onNext(new Object[]{event, tag == null ? "" : tag});
    }

    public void unregister(Object subscriber) {
        CompositeDisposable all;
        synchronized (subscriptions) {
            all = subscriptions.remove(subscriber);
        }
        if (all != null) all.dispose();
    }

    // the T of Callback<T>, followed through generic superclasses; Object when it can't be read
    private static Class<?> eventType(Class<?> c) {
        Map<Type, Type> vars = new HashMap<>();
        for (; c != null && c != Callback.class; c = c.getSuperclass()) {
            Type s = c.getGenericSuperclass();
            if (!(s instanceof ParameterizedType)) continue;
            Type[] args = ((ParameterizedType) s).getActualTypeArguments();
            TypeVariable<?>[] params = c.getSuperclass().getTypeParameters();
            for (int i = 0; i < args.length; i++) vars.put(params[i], vars.containsKey(args[i]) ? vars.get(args[i]) : args[i]);
        }
        Type t = vars.get(Callback.class.getTypeParameters()[0]);
        if (t instanceof ParameterizedType) t = ((ParameterizedType) t).getRawType();
        return t instanceof Class ? (Class<?>) t : Object.class;
    }

    public static abstract class Callback<T> {
        public abstract void onEvent(T t);
    }
}
