/*
 * Gathers what a client reports about semantic tokens: flags, a Requests object, the token type
 * and modifier names it understands, and its TokenFormat list. Every accessor stores or returns
 * the exact reference, so lists are shared with the caller rather than copied. A caller that
 * mutates a list after setting it changes this object too. Object fields that are never set stay
 * null, and booleans that are never set read false.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class SemanticTokensClientCapabilities {

	private boolean dynamicRegistration;
	private Requests requests;
	/**
	 * These are plain strings rather than SemanticTokenTypes or SemanticTokenModifiers constants.
	 * Names those enums lack are kept exactly as given.
	 */
	private List<String> tokenTypes;
	private List<String> tokenModifiers;
	private List<TokenFormat> formats;
	private boolean overlappingTokenSupport;
	private boolean multilineTokenSupport;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

	public Requests getRequests() {
		return requests;
	}

	public void setRequests(Requests requests) {
		this.requests = requests;
	}

	public List<String> getTokenTypes() {
		return tokenTypes;
	}

	public void setTokenTypes(List<String> tokenTypes) {
		this.tokenTypes = tokenTypes;
	}

	public List<String> getTokenModifiers() {
		return tokenModifiers;
	}

	public void setTokenModifiers(List<String> tokenModifiers) {
		this.tokenModifiers = tokenModifiers;
	}

	public List<TokenFormat> getFormats() {
		return formats;
	}

	public void setFormats(List<TokenFormat> formats) {
		this.formats = formats;
	}

	public boolean isOverlappingTokenSupport() {
		return overlappingTokenSupport;
	}

	public void setOverlappingTokenSupport(boolean overlappingTokenSupport) {
		this.overlappingTokenSupport = overlappingTokenSupport;
	}

	public boolean isMultilineTokenSupport() {
		return multilineTokenSupport;
	}

	public void setMultilineTokenSupport(boolean multilineTokenSupport) {
		this.multilineTokenSupport = multilineTokenSupport;
	}
	

}
