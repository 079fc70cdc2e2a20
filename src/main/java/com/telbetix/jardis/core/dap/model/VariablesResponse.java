/*
 * Response to the variables request. The constructor creates the Body, so setVariables on
 * getBody() works at once, and the list is stored as given.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.List;

/**
 * Response to the variables request.
 */
public class VariablesResponse extends Response<VariablesResponse.Body> {

    public VariablesResponse() {
        this.body = new Body();
    }

    public static class Body {
        private List<Variable> variables;

        public void setVariables(List<Variable> variables) {
            this.variables = variables;
        }
    }
}
