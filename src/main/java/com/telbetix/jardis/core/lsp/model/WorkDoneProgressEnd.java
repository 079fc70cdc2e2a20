package com.telbetix.jardis.core.lsp.model;

/**
 * Value of the $/progress notification that ends a progress.
 */
public class WorkDoneProgressEnd {
    /**
     * Fixed to end with no setter; only message varies.
     */
    private String kind = "end";
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
