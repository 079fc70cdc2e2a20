/*
 * Records which diagnostic-publishing features a client reports: four primitive flags plus an
 * optional tag set. The booleans start false and cannot be null, so an unset flag reads the same
 * as an explicit false. tagSupport is the only object reference and stays null until setTagSupport
 * is called. The getter returns the stored ValueSet reference itself, so a change made through it
 * is seen by every holder.
 */
package com.telbetix.jardis.core.lsp.model;

public class PublishDiagnosticsClientCapabilities {
	private boolean relatedInformation;
	private ValueSet<DiagnosticTag> tagSupport;
	private boolean versionSupport;
	private boolean codeDescriptionSupport;
	private boolean dataSupport;

	public boolean isRelatedInformation() {
		return relatedInformation;
	}

	public void setRelatedInformation(boolean relatedInformation) {
		this.relatedInformation = relatedInformation;
	}

	public ValueSet<DiagnosticTag> getTagSupport() {
		return tagSupport;
	}

	public void setTagSupport(ValueSet<DiagnosticTag> tagSupport) {
		this.tagSupport = tagSupport;
	}

	public boolean isVersionSupport() {
		return versionSupport;
	}

	public void setVersionSupport(boolean versionSupport) {
		this.versionSupport = versionSupport;
	}

	public boolean isCodeDescriptionSupport() {
		return codeDescriptionSupport;
	}

	public void setCodeDescriptionSupport(boolean codeDescriptionSupport) {
		this.codeDescriptionSupport = codeDescriptionSupport;
	}

	public boolean isDataSupport() {
		return dataSupport;
	}

	public void setDataSupport(boolean dataSupport) {
		this.dataSupport = dataSupport;
	}

}
