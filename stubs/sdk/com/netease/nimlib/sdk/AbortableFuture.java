// Stand-in for the NetEase IM SDK (not served): the stand-in's one future; it holds the answer the service
// decided (code 200 = success) and posts it to the callback on the main looper.
package com.netease.nimlib.sdk;

public class AbortableFuture<T> implements InvocationFuture<T> {
    private final T result;
    private final int code;

    public AbortableFuture(T result, int code) {
        this.result = result;
        this.code = code;
    }

    @Override
    public void setCallback(RequestCallback<T> callback) {
        if (callback == null) return;
        NIMClient.post(() -> {
            if (code == 200) callback.onSuccess(result);
            else callback.onFailed(code);
        });
    }
}
