package com.telbetix.jardis.core.lsp.model;

/**
 * Contains additional information about the context in which a completion
 * request is triggered.
 */
public class CompletionContext {

	/**
	 * Raw Integer holding a CompletionTriggerKind constant, for example 2 for TriggerCharacter. It
	 * is null when absent.
	 */
	private Integer triggerKind;

	public Integer getTriggerKind() {
		return triggerKind;
	}

	public void setTriggerKind(Integer triggerKind) {
		this.triggerKind = triggerKind;
	}

	@Override
	public String toString() {
		// Example output: CompletionContext{triggerKind=1}. A null kind prints as
		// triggerKind=null.
		return "CompletionContext{" + "triggerKind=" + triggerKind + '}';
	}
}
