/*
 * Response to the source request. The constructor creates the Body, so the content text can be set
 * without a null check.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Response to the source request.
 */
public class SourceResponse extends Response<SourceResponse.Body> {

    public SourceResponse() {
        this.body = new Body();
    }

    public static class Body {
        private String content;

        public void setContent(String content) {
            this.content = content;
        }
    }
}
