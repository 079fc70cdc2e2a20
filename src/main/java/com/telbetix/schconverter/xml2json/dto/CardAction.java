package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An action of a card: its type and the FUN it runs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardAction {

	/**
	 * Either field is omitted from the JSON while null, so an action may carry only its type.
	 */
	private String type;
	private String fun;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}
}
