package com.telbetix.jardis.core.lsp.model;

/**
 * Plain int constants 1 to 3, sent as numbers. The getters just return them.
 */
public class SignatureHelpTriggerKind {

	/**
	 * Signature help was invoked manually by the user or by a command.
	 */
	public final static int Invoked = 1;

	/**
	 * Signature help was triggered by a trigger character.
	 */
	public final static int TriggerCharacter = 2;

	/**
	 * Signature help was triggered by the cursor moving or by the document
	 * content changing.
	 */
	public final static int ContentChange = 3;

	public static int getInvoked() {
		return Invoked;
	}

	public static int getTriggercharacter() {
		return TriggerCharacter;
	}

	public static int getContentchange() {
		return ContentChange;
	}

}
