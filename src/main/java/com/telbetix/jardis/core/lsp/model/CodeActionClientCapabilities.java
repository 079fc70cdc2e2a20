/*
 * Records which code action features a client reports: dynamic registration, literal kind support,
 * the preferred, disabled and data flags, resolve support and change annotation handling.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Client capabilities of a ((#CodeActionRequest)).
 */
public class CodeActionClientCapabilities {

	/**
	 * The five boolean flags in this class are primitives that read false until set, so an unset
	 * flag cannot be told apart from an explicit false.
	 */
	private boolean dynamicRegistration;
	/**
	 * Holds the supported code action kind value set; null until set.
	 */
	private CodeActionLiteralSupport codeActionLiteralSupport;
	/**
	 * The getter has the same name as this field, isPreferredSupport.
	 */
	private boolean isPreferredSupport;
	private boolean disabledSupport;
	private boolean dataSupport;
	private ResolveSupport resolveSupport;
	private boolean honorsChangeAnnotations;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

	public CodeActionLiteralSupport getCodeActionLiteralSupport() {
		return codeActionLiteralSupport;
	}

	public void setCodeActionLiteralSupport(CodeActionLiteralSupport codeActionLiteralSupport) {
		this.codeActionLiteralSupport = codeActionLiteralSupport;
	}

	public boolean isPreferredSupport() {
		return isPreferredSupport;
	}

	public void setPreferredSupport(boolean isPreferredSupport) {
		this.isPreferredSupport = isPreferredSupport;
	}

	public boolean isDisabledSupport() {
		return disabledSupport;
	}

	public void setDisabledSupport(boolean disabledSupport) {
		this.disabledSupport = disabledSupport;
	}

	public boolean isDataSupport() {
		return dataSupport;
	}

	public void setDataSupport(boolean dataSupport) {
		this.dataSupport = dataSupport;
	}

	public ResolveSupport getResolveSupport() {
		return resolveSupport;
	}

	public void setResolveSupport(ResolveSupport resolveSupport) {
		this.resolveSupport = resolveSupport;
	}

	public boolean isHonorsChangeAnnotations() {
		return honorsChangeAnnotations;
	}

	public void setHonorsChangeAnnotations(boolean honorsChangeAnnotations) {
		this.honorsChangeAnnotations = honorsChangeAnnotations;
	}

}
