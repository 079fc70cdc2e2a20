/*
 * Requires implementers to get and set a work-done token whose type is the parameter
 * ProgressToken.
 */
package com.telbetix.jardis.core.lsp.model;

public interface WorkDoneProgressParams<ProgressToken>{

    ProgressToken getWorkDoneToken();

    void setWorkDoneToken(final ProgressToken workDoneToken);

}
