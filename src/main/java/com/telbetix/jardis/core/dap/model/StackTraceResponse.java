/*
 * Response whose body is a StackTraceResponseBody, created empty by the constructor so callers can
 * fill it in directly.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.8 STACK_TRACE (R)*/
public class StackTraceResponse extends Response<StackTraceResponseBody> {
    /**
     * Without this the body would start unset, and callers filling it through getBody would have
     * nothing to write into.
     */
    public StackTraceResponse() {
        this.body = new StackTraceResponseBody();
    }

    @Override
    public StackTraceResponseBody getBody() {
        return this.body;
    }

    @Override
    public void setBody(StackTraceResponseBody body) {
        this.body = body;
    }
}
