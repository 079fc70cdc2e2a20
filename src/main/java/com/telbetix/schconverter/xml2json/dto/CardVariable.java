package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A variable a card sets: its scope (com, loo, sch, sec, ssc), name and value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardVariable {

	/**
	 * type holds the scope. All three fields are strings and are left out of the JSON while null.
	 */
	private String type;
	private String name;
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
