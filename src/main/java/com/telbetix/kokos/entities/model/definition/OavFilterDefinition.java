package com.telbetix.kokos.entities.model.definition;

/**
 * Format strings that wrap a filtered column and its value, e.g. UPPER(%s).
 */
public class OavFilterDefinition {

	/**
	 * Both start null; nothing here checks that a string holds a "%s" placeholder.
	 */
	private String fieldFunction;

	private String fieldValueFunction;

	public String getFieldFunction() {
		return fieldFunction;
	}

	public void setFieldFunction(String fieldFunction) {
		this.fieldFunction = fieldFunction;
	}

	public String getFieldValueFunction() {
		return fieldValueFunction;
	}

	public void setFieldValueFunction(String fieldValueFunction) {
		this.fieldValueFunction = fieldValueFunction;
	}
}
