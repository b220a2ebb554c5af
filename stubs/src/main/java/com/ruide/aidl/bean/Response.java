/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses; the answers come from RuideDevice.
 */
package com.ruide.aidl.bean;

/**
 * Answer of one service call: an error code (0 for success), its message and the data read.
 */
public class Response<T> {

    /**
     * 0 on success, otherwise the instrument's error code.
     */
    public int errorCode;

    public String errorMsg;

    /**
     * The value read; null for calls that only set something.
     */
    public T data;

    public Response(int errorCode, String errorMsg, T data) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
