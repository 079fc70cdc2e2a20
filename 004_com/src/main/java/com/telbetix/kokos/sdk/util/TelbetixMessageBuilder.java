/*
 * Fluent builder that fills one TelbetixMessage through chained setters for text, gravity, mode,
 * cell id and row index; get one from builder(), chain the setters, then call build().
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

public class TelbetixMessageBuilder {
	
	private final TelbetixMessage message = new TelbetixMessage();
	
	private TelbetixMessageBuilder() {}

	public static TelbetixMessageBuilder builder() {
		return new TelbetixMessageBuilder();
	}
	
	/**
	 * Returns the instance held since construction, not a copy, so setters called after build()
	 * still change the message already returned.
	 */
	public TelbetixMessage build() {
		return message;
	}
	
	public TelbetixMessageBuilder message(String message) {
		this.message.setMessage(message);
		return this;
	}

	public TelbetixMessageBuilder gravity(TelbetixMessage.TelbetixMessageGravity gravity) {
		message.setGravity(gravity);
		return this;
	}

	public TelbetixMessageBuilder mode(TelbetixMessage.TelbetixMessageMode mode) {
		message.setMode(mode);
		return this;
	}

	public TelbetixMessageBuilder cellId(String cellId) {
		message.setCellId(cellId);
		return this;
	}

	public TelbetixMessageBuilder rowIndex(String rowIndex) {
		message.setRowIndex(rowIndex);
		return this;
	}
	
}
