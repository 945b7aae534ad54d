/*
 * Delivers an asynchronous outcome as a result value and an exception in one call.
 */
package com.pelnerix.push.callback;

public abstract class ActionCallBack<T> {
    public abstract void result(T result, Exception error);
}
