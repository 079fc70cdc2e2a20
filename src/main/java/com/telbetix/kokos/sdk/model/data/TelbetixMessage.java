/*
 * Holds a message for display: a gravity level, the text, a display mode and a list of button
 * nodes, mapped to JSON by Jackson with null values omitted. The nested enums turn strings into
 * constants and fall back to a default when nothing matches.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixMessage {

	private TelbetixMessageGravity gravity;
	private String message;
	private TelbetixMessageMode mode;
	/**
	 * Starts null, not empty, so the buttons key is left out of the JSON until a list is set.
	 */
	private List<TelbetixDataNode> buttons;

	public enum TelbetixMessageGravity {
		INFO, ERROR, WARNING, UNAUTHORIZED;

		/**
		 * Compares the input with each constant's exact name, so the match is case-sensitive. Any
		 * other input, including null or "error", returns INFO rather than failing.
		 */
		public static TelbetixMessageGravity fromString(String gravity) {
			return Arrays.stream(TelbetixMessageGravity.values()).filter(v -> v.toString().equals(gravity)).findAny()
					.orElse(INFO);
		}
	}

	public enum TelbetixMessageMode {
		TN, PM, PN, HH, IN;

		/**
		 * Works the same way as the gravity lookup but falls back to PM. For example, "HH" gives
		 * HH, while "hh" or null gives PM.
		 */
		public static TelbetixMessageMode fromString(String mode) {
			return Arrays.stream(TelbetixMessageMode.values()).filter(v -> v.toString().equals(mode)).findAny()
					.orElse(PM);
		}
	}

	public TelbetixMessageGravity getGravity() {
		return gravity;
	}

	public void setGravity(TelbetixMessageGravity gravity) {
		this.gravity = gravity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public TelbetixMessageMode getMode() {
		return mode;
	}

	public void setMode(TelbetixMessageMode mode) {
		this.mode = mode;
	}

	public List<TelbetixDataNode> getButtons() {
		return buttons;
	}

	public void setButtons(List<TelbetixDataNode> buttons) {
		this.buttons = buttons;
	}
}
