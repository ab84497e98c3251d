/*
 * Reports an API failure either as a server code and message or, through the throwable
 * constructor, as a wrapped cause with code -1.
 */
package com.privoza.client.network;

/**
 * The exception generated when error occurs for API invocations.
 */
public class ApiException extends Exception {

    private int code;
    private String message;

    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ApiException(Throwable err) {
        super(err);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }

    /**
     * For the throwable constructor, message stays null, so this returns null even though a cause
     * is set.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
