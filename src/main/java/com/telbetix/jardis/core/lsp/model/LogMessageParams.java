/*
 * A line for the client's log: type sets its level and message holds the text.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of window/logMessage.
 */
public class LogMessageParams {
    private MessageType type;
    private String message;

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
