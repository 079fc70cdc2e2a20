/*
 * Wraps one nested capability object, messageActionItem, which stays null until set and carries a
 * single additionalPropertiesSupport flag.
 */
package com.telbetix.jardis.core.lsp.model;

public class ShowMessageRequestClientCapabilities {

	private MessageActionItem messageActionItem;

	/**
	 * This is a non-static inner class, so creating one needs an enclosing instance, as in
	 * outer.new MessageActionItem().
	 */
	public class MessageActionItem {

		private boolean additionalPropertiesSupport;

		public boolean isAdditionalPropertiesSupport() {
			return additionalPropertiesSupport;
		}

		public void setAdditionalPropertiesSupport(boolean additionalPropertiesSupport) {
			this.additionalPropertiesSupport = additionalPropertiesSupport;
		}

	}

	public MessageActionItem getMessageActionItem() {
		return messageActionItem;
	}

	public void setMessageActionItem(MessageActionItem messageActionItem) {
		this.messageActionItem = messageActionItem;
	}

}
