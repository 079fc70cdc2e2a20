package com.telbetix.jardis.core.dap.model;

/**
 * A response of the debug adapter protocol, matched to its request by request_seq.
 */
public class Response<T> {
    private int seq;
    /**
     * Defaults to "response", and setType can replace it.
     */
    private String type = "response";
    private int request_seq;
    private boolean success;
    private String command;
    private String message;
    /**
     * Protected so subclasses can create their own Body in their constructors.
     */
    protected T body;

    /**
     * Run by the channel after the response has been sent; not serialized.
     */
    public transient Runnable doAfterResponse = () -> {
    };

    public void setType(String type) {
        this.type = type;
    }

    public void setRequest_seq(int request_seq) {
        this.request_seq = request_seq;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
