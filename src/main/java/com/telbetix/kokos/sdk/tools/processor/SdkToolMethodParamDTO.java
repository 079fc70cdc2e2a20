package com.telbetix.kokos.sdk.tools.processor;

/**
 * One parameter of a tool method: its name, description and type.
 */
public class SdkToolMethodParamDTO {
	private String name;
	private String description;
	/**
	 * Held as plain text, so it is never checked against a loaded class.
	 */
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
