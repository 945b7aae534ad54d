/*
 * Reports initialization through separate success and error callbacks.
 */
package com.pelnerix.push.callback;

public interface PushApiInitCallback {
    void onSuccess();
    void onError(Exception error);
}
