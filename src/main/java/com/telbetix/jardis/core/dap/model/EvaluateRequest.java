package com.telbetix.jardis.core.dap.model;

/**
 * The <em><b>Evaluate</b></em> request evaluates the given expression in the context of the
 * top most stack frame.
 * The expression has access to any variables and arguments that are in scope.
 * The context can be used to refer to, say, returned values from function calls.
 */
public class EvaluateRequest extends Request<EvaluateArguments> {

    /**
     * Only narrows the generic signature to EvaluateArguments. Storage stays in the base Request.
     */
    @Override
    public void setArguments(EvaluateArguments arguments) {
        super.setArguments(arguments);
    }

    /**
     * Returns the arguments as set, or null if they were never set.
     */
    @Override
    public EvaluateArguments getArguments() {
        return super.getArguments();
    }

}
