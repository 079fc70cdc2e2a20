package com.telbetix.jardis.core.lsp.model;

/**
 * How a completion was triggered
 */
public class CompletionTriggerKind {

	/**
	 * Completion was triggered by typing an identifier (24x7 code complete),
	 * manual invocation (e.g Ctrl+Space) or via API.
	 */
	public static final int Invoked = 1;

	/**
	 * Completion was triggered by a trigger character specified by the
	 * `triggerCharacters` properties of the `CompletionRegistrationOptions`.
	 */
	public static final int TriggerCharacter = 2;

	/**
	 * Completion was re-triggered as current completion list is incomplete
	 */
	public static final int TriggerForIncompleteCompletions = 3;

	/**
	 * These are plain int constants rather than an enum: Invoked is 1, TriggerCharacter 2,
	 * TriggerForIncompleteCompletions 3. The getters just return them.
	 */
	public static int getInvoked() {
		return Invoked;
	}

	public static int getTriggercharacter() {
		return TriggerCharacter;
	}

	public static int getTriggerforincompletecompletions() {
		return TriggerForIncompleteCompletions;
	}
}
