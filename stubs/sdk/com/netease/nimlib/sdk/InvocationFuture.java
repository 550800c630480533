// Stand-in for the NetEase IM SDK (not served): a pending service call.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
