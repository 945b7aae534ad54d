package com.pelnerix.push.callback;

import com.pelnerix.push.model.PelnerixNotification;

/**
 * Listener handed a PelnerixNotification when a message arrives.
 */
public interface MessageReceivedCallback {
    void onMessage(PelnerixNotification notification);
}
