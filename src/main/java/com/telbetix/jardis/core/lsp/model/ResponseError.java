/*
 * Error part of a JSON-RPC response: a numeric code, a message, and optional data of any shape.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * The error of a JSON-RPC response.
 */
public class ResponseError {
    private int code;
    private String message;
    private Object data;

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Leaves data out, so logs show only the code and the message.
     */
    @Override
    public String toString() {
        return "ResponseError{code=" + code + ", message=" + message + '}';
    }
}
