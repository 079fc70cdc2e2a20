/*
 * Holds the text result of evaluate and a variablesReference, where zero means the result has no
 * children to expand.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Body of the evaluate response.
 */
public class EvaluateResponseBody {
    private String result;
    private int variablesReference;

    public void setResult(String result) {
        this.result = result;
    }

    public void setVariablesReference(int variablesReference) {
        this.variablesReference = variablesReference;
    }
}
