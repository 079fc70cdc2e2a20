package com.telbetix.jardis.core.dap.model;

/**
 * 'Continue' request. The request resumes execution of all threads. If the debug adapter supports single thread
 * execution (see capability 'supportsSingleThreadExecutionRequests') setting the 'singleThread' argument
 * to true resumes only the specified thread.
 */
public class ContinueRequest extends Request<ContinueArguments> {

    /**
     * Only narrows the generic signature to ContinueArguments. The base Request does the storing.
     */
    @Override
    public void setArguments(ContinueArguments arguments) {
        super.setArguments(arguments);
    }

    /**
     * Returns the arguments as set, or null if they were never set.
     */
    @Override
    public ContinueArguments getArguments() {
        return super.getArguments();
    }

}
