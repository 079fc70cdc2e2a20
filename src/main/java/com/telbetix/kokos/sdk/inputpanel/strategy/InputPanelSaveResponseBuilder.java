/*
 * Fluent builder for the response to an input panel save. builder() starts with no messages,
 * rerender on and empty data and configuration. Each with-call changes one part and returns the
 * same builder, and build() hands the four parts to InputPanelSaveResponse.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe builder della response della save di un componente InputPanel
 */
public class InputPanelSaveResponseBuilder {
	private List<InputPanelMessage> messages;
	private boolean rerender;
	private InputPanelData data;
	private InputPanelConfiguration configuration;

	private InputPanelSaveResponseBuilder() {
		messages = new ArrayList<>();
		rerender = true;
		data = new InputPanelData();
		configuration = new InputPanelConfiguration();
	}

	public static InputPanelSaveResponseBuilder builder() {
		return new InputPanelSaveResponseBuilder();
	}

	/**
	 * Messages add up in call order, while data and configuration are replaced on each call.
	 */
	public InputPanelSaveResponseBuilder withMessage(InputPanelMessage message) {
		messages.add(message);
		return this;
	}

	public InputPanelSaveResponseBuilder withNoRerender() {
		this.rerender = false;
		return this;
	}

	public InputPanelSaveResponseBuilder withData(InputPanelData data) {
		this.data = data;
		return this;
	}

	public InputPanelSaveResponseBuilder withConfiguration(InputPanelConfiguration configuration) {
		this.configuration = configuration;
		return this;
	}

	public InputPanelSaveResponse build() {
		return new InputPanelSaveResponse(this.messages, this.data, this.configuration, this.rerender);
	}


}
