/*
 * Response to setVariable. The constructor creates an empty Body, so the new value can be set on
 * getBody() directly.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Response to the setVariable request.
 */
public class SetVariableResponse extends Response<SetVariableResponse.Body> {

    public SetVariableResponse() {
        this.body = new Body();
    }

    public static class Body {
        private String value;

        public void setValue(String value) {
            this.value = value;
        }
    }
}
