/*
 * Wraps a set of supported code action kinds in a nested holder whose name hides the enum, so the
 * enum is written fully qualified.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * The code action kind is supported with the following value set.
 */
public class CodeActionLiteralSupport {

	/**
	 * Non-static inner class: creating one needs an enclosing CodeActionLiteralSupport instance.
	 */
	public class CodeActionKind {
		private com.telbetix.jardis.core.lsp.model.CodeActionKind[] valueSet;

		public com.telbetix.jardis.core.lsp.model.CodeActionKind[] getValueSet() {
			return valueSet;
		}

		public void setValueSet(com.telbetix.jardis.core.lsp.model.CodeActionKind[] valueSet) {
			this.valueSet = valueSet;
		}

	}

	private CodeActionKind codeActionKind;

	public CodeActionKind getCodeActionKind() {
		return codeActionKind;
	}

	public void setCodeActionKind(CodeActionKind codeActionKind) {
		this.codeActionKind = codeActionKind;
	}

}
