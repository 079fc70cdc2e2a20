package com.telbetix.jardis.core.lsp.model;

/**
 * Params of $/cancelRequest: the id of the request to cancel.
 */
public class CancelParams {
    /**
     * Typed Object because a request id may be a number or a string.
     */
    private Object id;
}
