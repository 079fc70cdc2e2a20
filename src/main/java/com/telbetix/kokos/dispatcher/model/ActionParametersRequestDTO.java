package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * An action call's body: the values of the action's [name] placeholders.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionParametersRequestDTO {
	/**
	 * Null when the body has no parameters field; other top-level fields are ignored.
	 */
	private Map<String, Object> parameters;

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
