/*
 * Holds the begin value of a progress, filled through its setters; unset fields stay null or
 * false.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Value of the $/progress notification that begins a progress.
 */
public class WorkDoneProgressBegin {
    /**
     * Fixed, so this value is told apart from the report and end values.
     */
    private String kind = "begin";
    private String title;
    private String message;
    private boolean cancellable;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }
}
