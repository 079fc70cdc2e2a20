package com.telbetix.jardis.core.lsp.model;

public class SignatureHelpParams {

	/**
	 * The signature help context. This is only available if the client specifies
	 * to send this using the client capability
	 * `textDocument.signatureHelp.contextSupport === true`
	 *
	 */
	private SignatureHelpContext context;

	/**
	 * Null when the client sent no context, so check before reading it.
	 */
	public SignatureHelpContext getContext() {
		return context;
	}

	public void setContext(SignatureHelpContext context) {
		this.context = context;
	}
}
