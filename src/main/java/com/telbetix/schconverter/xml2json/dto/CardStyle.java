package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A named style of a card: its attributes (font, colours, alignment...).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardStyle {

	private String name;
	/**
	 * Attribute name to value; while null, the style is written with its name only.
	 */
	private Map<String, String> value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getValue() {
		return value;
	}

	public void setValue(Map<String, String> value) {
		this.value = value;
	}
}
