/*
 * Carries a label, an optional description and a confirmation flag that describe a document
 * change; each field is read and written through its own accessor pair.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Additional information that describes document changes.
 */
public class ChangeAnnotation {

	private String label;
	/**
	 * Primitive, so an unset value reads as false.
	 */
	private boolean needsConfirmation;
	private String description;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isNeedsConfirmation() {
		return needsConfirmation;
	}

	public void setNeedsConfirmation(boolean needsConfirmation) {
		this.needsConfirmation = needsConfirmation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
