/*
 * Outgoing request: the id, of type I, matches the client's response to it, and params of type P
 * depend on the method.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A JSON-RPC request.
 */
public class RequestMessage<I, P> {
    private String jsonrpc = "2.0";
    private I id;
    private String method;
    private P params;

    public I getId() {
        return id;
    }

    public void setId(I id) {
        this.id = id;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(P params) {
        this.params = params;
    }
}
