package com.telbetix.kokos.sdk.tools.processor;

import java.util.List;

/**
 * The documentation of one {@code @SdkTool} class, as SdkToolProcessor writes it to JSON.
 */
public class SdkToolDTO {
	private String name;
	private String description;
	/**
	 * Null until set. The list is kept as passed in and returned as stored.
	 */
	private List<SdkToolMethodDTO> methods;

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

	public List<SdkToolMethodDTO> getMethods() {
		return methods;
	}

	public void setMethods(List<SdkToolMethodDTO> methods) {
		this.methods = methods;
	}
}
