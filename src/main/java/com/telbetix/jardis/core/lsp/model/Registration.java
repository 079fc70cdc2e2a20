/*
 * One dynamic registration: id lets a later unregister find it, method names the request, and
 * registerOptions holds its options of type T.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A capability registered dynamically with client/registerCapability.
 */
public class Registration<T> {
    private String id;
    private String method;
    private T registerOptions;

    public void setId(String id) {
        this.id = id;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRegisterOptions(T registerOptions) {
        this.registerOptions = registerOptions;
    }
}
