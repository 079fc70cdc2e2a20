package com.telbetix.jardis.core.lsp.model;

/**
 * The MessageActionItem used here is the package-level type, not the one nested in the capability
 * class.
 */
public class ShowMessageRequestParams {


	/**
	 * The message type. See
	 * {@link MessageType}
	 */
	private MessageType type;

	/**
	 * The actual message.
	 */
	private String message;

	/**
	 * The message action items to present.
	 */
	private MessageActionItem[] actions;
}
