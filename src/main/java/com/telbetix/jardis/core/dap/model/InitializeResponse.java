/*
 * Response carrying the adapter's Capabilities. Unlike EvaluateResponse, no default body is
 * created here, and both overrides only delegate to Response.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Response to <b>initialize</b> request.
 */
public class InitializeResponse extends Response<Capabilities> {

	@Override
	public void setBody(Capabilities body) {
		super.setBody(body);
	}

	@Override
	public Capabilities getBody() {
		return super.getBody();
	}
}
