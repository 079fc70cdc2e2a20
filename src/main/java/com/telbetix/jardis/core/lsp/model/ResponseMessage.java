/*
 * JSON-RPC response: id repeats the request's id, and either result or error is set. jsonrpc
 * starts null, unlike the outgoing message types, and is filled through setJsonrpc.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A JSON-RPC response.
 */
public class ResponseMessage {
    private String jsonrpc;
    private Object id;
    private Object result;
    private ResponseError error;

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ResponseError getError() {
        return error;
    }

    public void setError(ResponseError error) {
        this.error = error;
    }
}
