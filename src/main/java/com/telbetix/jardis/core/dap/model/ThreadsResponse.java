/*
 * Response holding a Threads body, created empty in the constructor and swapped wholesale through
 * setBody.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.7 THREADS (R)*/
public class ThreadsResponse extends Response<Threads> {
    public ThreadsResponse() {
        this.body = new Threads();
    }

    @Override
    public Threads getBody() {
        return this.body;
    }

    @Override
    public void setBody(Threads body) {
        this.body = body;
    }
}
