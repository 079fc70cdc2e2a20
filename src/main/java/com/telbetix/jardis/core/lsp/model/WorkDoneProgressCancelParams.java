/*
 * Holds the token of the progress whose cancellation is asked.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of window/workDoneProgress/cancel.
 */
public class WorkDoneProgressCancelParams<T> {
    private T token;

    public T getToken() {
        return token;
    }
}
