package com.telbetix.service.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * The setup of a data structure, as sent to the client: its context and title, and for each component the attributes of each named entry.
 */
public class SetupDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private String context;
	private String title;
	/**
	 * Component, then entry name, then attribute name to value; the converter fills it with
	 * insertion-ordered maps and may put a null component key.
	 */
	private Map<String, Map<String, Map<String, String>>> components;

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, Map<String, Map<String, String>>> getComponents() {
		return components;
	}

	public void setComponents(Map<String, Map<String, Map<String, String>>> components) {
		this.components = components;
	}
}
