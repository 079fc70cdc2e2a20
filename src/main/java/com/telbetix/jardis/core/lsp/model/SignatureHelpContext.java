package com.telbetix.jardis.core.lsp.model;

public class SignatureHelpContext {

	/**
	 * Action that caused signature help to be triggered.
	 */
	private Integer triggerKind;

	/**
	 * Character that caused signature help to be triggered. This is
	 * undefined when `triggerKind !==
	 * SignatureHelpTriggerKind.TriggerCharacter`
	 */
	private String triggerCharacter;

	/**
	 * `true` if signature help was already showing when it was triggered.
	 *
	 * Retriggers occur when the signature help is already active and can be
	 * caused by
	 * actions such as typing a trigger character, a cursor move, or document
	 * content changes.
	 */
	private boolean isRetrigger;

	/**
	 * The currently active `SignatureHelp`.
	 *
	 * The `activeSignatureHelp` has its `SignatureHelp.activeSignature`
	 * field updated based on
	 * the user navigating through available signatures.
	 */
	private SignatureHelp activeSignatureHelp;

	/**
	 * Null until set, because no default trigger kind is applied.
	 */
	public Integer getTriggerKind() {
		return triggerKind;
	}

	public void setTriggerKind(Integer triggerKind) {
		this.triggerKind = triggerKind;
	}

	public String getTriggerCharacter() {
		return triggerCharacter;
	}

	public void setTriggerCharacter(String triggerCharacter) {
		this.triggerCharacter = triggerCharacter;
	}

	/**
	 * Gson names JSON keys after fields, so this one is read and written as "isRetrigger" whatever
	 * the accessor names are.
	 */
	public boolean isRetrigger() {
		return isRetrigger;
	}

	public void setRetrigger(boolean isRetrigger) {
		this.isRetrigger = isRetrigger;
	}

	/**
	 * Null when signature help was not already showing or the client did not send it.
	 */
	public SignatureHelp getActiveSignatureHelp() {
		return activeSignatureHelp;
	}

	public void setActiveSignatureHelp(SignatureHelp activeSignatureHelp) {
		this.activeSignatureHelp = activeSignatureHelp;
	}

}
