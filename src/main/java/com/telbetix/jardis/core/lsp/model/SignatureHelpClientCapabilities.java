/*
 * Describes a client's signature help support: two flags plus a nested SignatureInformation object
 * that holds documentation formats, a ParameterInformation object and an active-parameter flag.
 * Both nested types are non-static inner classes, so constructing one needs an enclosing instance
 * of this class.
 */
package com.telbetix.jardis.core.lsp.model;

public class SignatureHelpClientCapabilities {

	private boolean dynamicRegistration;

	private SignatureInformation signatureInformation;

	private boolean contextSupport;

	/**
	 * Inside this class, the simple name SignatureInformation refers to this member class, not the
	 * package-level class that has label and parameters.
	 */
	public class SignatureInformation {

		private MarkupKind[] documentationFormat;

		/**
		 * This type is the inner ParameterInformation below, with labelOffsetSupport, because the
		 * member type shadows the empty package-level class.
		 */
		private ParameterInformation parameterInformation;

		private boolean activeParameterSupport;

		/**
		 * Returns the stored array itself, so writes to its elements show through this object.
		 */
		public MarkupKind[] getDocumentationFormat() {
			return documentationFormat;
		}

		public void setDocumentationFormat(MarkupKind[] documentationFormat) {
			this.documentationFormat = documentationFormat;
		}

		public ParameterInformation getParameterInformation() {
			return parameterInformation;
		}

		public void setParameterInformation(ParameterInformation parameterInformation) {
			this.parameterInformation = parameterInformation;
		}

		public boolean isActiveParameterSupport() {
			return activeParameterSupport;
		}

		public void setActiveParameterSupport(boolean activeParameterSupport) {
			this.activeParameterSupport = activeParameterSupport;
		}

	}

	public class ParameterInformation {

		private boolean labelOffsetSupport;

		public boolean isLabelOffsetSupport() {
			return labelOffsetSupport;
		}

		public void setLabelOffsetSupport(boolean labelOffsetSupport) {
			this.labelOffsetSupport = labelOffsetSupport;
		}
	}

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

	public SignatureInformation getSignatureInformation() {
		return signatureInformation;
	}

	public void setSignatureInformation(SignatureInformation signatureInformation) {
		this.signatureInformation = signatureInformation;
	}

	public boolean isContextSupport() {
		return contextSupport;
	}

	public void setContextSupport(boolean contextSupport) {
		this.contextSupport = contextSupport;
	}

}
