/*
 * Pairs a label with a main text edit and further text edits; each edit field is null until set.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A color presentation for a color.
 */
public class ColorPresentation {

	private String label;
	private TextEdit textEdit;
	/**
	 * The setter stores the array reference itself, so later changes to the caller's array show
	 * here.
	 */
	private TextEdit[] additionalTextEdits;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public TextEdit getTextEdit() {
		return textEdit;
	}

	public void setTextEdit(TextEdit textEdit) {
		this.textEdit = textEdit;
	}

	public TextEdit[] getAdditionalTextEdits() {
		return additionalTextEdits;
	}

	public void setAdditionalTextEdits(TextEdit[] additionalTextEdits) {
		this.additionalTextEdits = additionalTextEdits;
	}

}
