package com.telbetix.jardis.core.lsp.model;

/**
 * Here ParameterInformation is the package-level class, not the one nested in
 * SignatureHelpClientCapabilities.
 */
public class SignatureInformation {

	/**
	 * The label of this signature. Will be shown in the UI.
	 */
	private String label;

	/**
	 * The parameters of this signature.
	 */
	private ParameterInformation[] parameters;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes show up in this object. Null
	 * when never set.
	 */
	public ParameterInformation[] getParameters() {
		return parameters;
	}

	public void setParameters(ParameterInformation[] parameters) {
		this.parameters = parameters;
	}
}
