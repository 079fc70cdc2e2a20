/*
 * Carries the token of a progress to create, set before sending.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of window/workDoneProgress/create.
 */
public class WorkDoneProgressCreateParams<T> {
    private T token;

    public void setToken(T token) {
        this.token = token;
    }
}
