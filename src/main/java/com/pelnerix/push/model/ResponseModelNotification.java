package com.pelnerix.push.model;

import java.util.List;

/** The answer of getNotificationsWeakMode: the notifications held for this device. */
public class ResponseModelNotification extends ResponseModel {
    private List<PelnerixNotification> data;

    public List<PelnerixNotification> getData() {
        return data;
    }
}
