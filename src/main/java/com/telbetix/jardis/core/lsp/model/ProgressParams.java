/*
 * A progress report: token ties it to the operation begun earlier, and value holds the current
 * progress.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of $/progress.
 */
public class ProgressParams<T, V> {
    private T token;
    private V value;

    public void setToken(T token) {
        this.token = token;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
