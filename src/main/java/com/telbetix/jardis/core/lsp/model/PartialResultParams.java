/*
 * A generic accessor pair for a partial result token. ProgressToken here is a type variable that
 * each implementer chooses, not a class.
 */
package com.telbetix.jardis.core.lsp.model;

public interface PartialResultParams<ProgressToken> {

	public ProgressToken getPartialResultToken();

	public void setPartialResultToken(ProgressToken partialResultToken);

}
