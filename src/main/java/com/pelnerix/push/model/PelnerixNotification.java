/*
 * Holds one server-sent notification as read-only fields. There are no setters and no constructor,
 * so values arrive only through field-based JSON parsing, as in the data list of
 * ResponseModelNotification.
 */
package com.pelnerix.push.model;

import java.util.Date;

/** One notification as the server sends it. */
public class PelnerixNotification {
    private String id;
    private String title;
    private String message;
    /**
     * Boxed, so a missing timestamp stays null rather than 0.
     */
    private Long timestamp;
    private Date date;
    private String key;
    private String tag;
    private String channel;
    private String icon;
    private String badge;
    private String image;
    /**
     * vibrate and requireInteraction are kept as strings, not parsed into numbers or booleans.
     */
    private String vibrate;
    private String requireInteraction;
    private String sound;
    /**
     * SocketService renames this same key to route when it builds a socket message's data map.
     */
    private String receiveRoute;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Date getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getTag() {
        return tag;
    }

    public String getChannel() {
        return channel;
    }

    public String getIcon() {
        return icon;
    }

    public String getBadge() {
        return badge;
    }

    public String getImage() {
        return image;
    }

    public String getVibrate() {
        return vibrate;
    }

    public String getRequireInteraction() {
        return requireInteraction;
    }

    public String getSound() {
        return sound;
    }

    public String getReceiveRoute() {
        return receiveRoute;
    }
}
