package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the evaluate request: an expression in the frame of frameId.
 */
public class EvaluateArguments {
    private String expression;
    /**
     * An Integer, so it is null when no frame is given, unlike ScopesArguments.frameId.
     */
    private Integer frameId;
    private String context;

    public String getExpression() {
        return expression;
    }

    public Integer getFrameId() {
        return frameId;
    }
}
