/*
 * Extends the SDK's ExecutionContext with one boolean flag, jsonRuntime, which starts false and is
 * read and changed through a plain getter and setter.
 */
package com.telbetix.kokos.dispatcher.model;

import com.telbetix.kokos.sdk.model.ExecutionContext;

public class DispatcherExecutionContext extends ExecutionContext {

    private boolean jsonRuntime;

    public DispatcherExecutionContext() {
        // Stays false until a caller sets it with setJsonRuntime(true).
        this.jsonRuntime = false;
    }

    public boolean isJsonRuntime() {
        return jsonRuntime;
    }

    public void setJsonRuntime(boolean jsonRuntime) {
        this.jsonRuntime = jsonRuntime;
    }
}
