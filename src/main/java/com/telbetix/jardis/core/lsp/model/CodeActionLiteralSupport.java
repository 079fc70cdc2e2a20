package com.telbetix.jardis.core.lsp.model;

/**
 * The code action kind is supported with the following value set.
 */
public class CodeActionLiteralSupport {

	public class CodeActionKind {
		private CodeActionKind[] setValue;

		public CodeActionKind[] getSetValue() {
			return setValue;
		}

		public void setSetValue(CodeActionKind[] setValue) {
			this.setValue = setValue;
		}

	}

	/**
	 * Stays null unless set or present in the parsed JSON.
	 */
	private CodeActionKind codeActionKind;

	public CodeActionKind getCodeActionKind() {
		return codeActionKind;
	}

	public void setCodeActionKind(CodeActionKind codeActionKind) {
		this.codeActionKind = codeActionKind;
	}

}
