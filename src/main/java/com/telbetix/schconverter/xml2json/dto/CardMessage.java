/*
 * Holds a card's message as six plain string properties that Jackson reads through the getters.
 * The class-level NON_NULL rule drops any property still null from the JSON, so a message with
 * only its text set serializes as that one field.
 */
package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A message of a card, as the client shows it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardMessage {

	/**
	 * No field has a default or a check, and text and fullText are set independently.
	 */
	private String text;
	private String fullText;
	private String type;
	private String level;
	private String gravity;
	private String mode;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getGravity() {
		return gravity;
	}

	public void setGravity(String gravity) {
		this.gravity = gravity;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
