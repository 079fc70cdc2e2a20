package com.telbetix.jardis.core.commons;

/**
 * The outcome of a request sent to an in-memory endpoint: the protocol response, and whether it
 * succeeded with its message.
 */
public class JardisResponse<R> {
    private final R response;
    /**
     * success stays false and message null until they are set, so an unset response reads as
     * failed.
     */
    private boolean success;
    private String message;

    public JardisResponse(R response) {
        this.response = response;
    }

    public R getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
