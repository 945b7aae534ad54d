package com.pelnerix.push.model;

/** A server answer: code 1000 means success. */
public class ResponseModel {
    private int code;

    public int getCode() {
        return code;
    }
}
