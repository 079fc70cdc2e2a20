/*
 * Describes one code action: a title and kind, the diagnostics it addresses, and an optional
 * workspace edit and command, each of which is null until set.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A code action represents a change that can be performed in code, e.g. to fix
 * a problem or to refactor code.
 */
public class CodeAction {

	private String title;
	private CodeActionKind kind;
	/**
	 * The array is stored by reference exactly as passed to the setter, and is null until set.
	 */
	private Diagnostic[] diagnostics;
	/**
	 * Backing field for isPreferred() and setPreferred(); it is a primitive, so it reads false
	 * until set.
	 */
	private boolean isPreferred;
	/**
	 * Disabled state holder; null means no disabled value was set.
	 */
	private Disabled disabled;
	private WorkspaceEdit edit;
	private Command command;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public CodeActionKind getKind() {
		return kind;
	}

	public void setKind(CodeActionKind kind) {
		this.kind = kind;
	}

	public Diagnostic[] getDiagnostics() {
		return diagnostics;
	}

	public void setDiagnostics(Diagnostic[] diagnostics) {
		this.diagnostics = diagnostics;
	}

	public boolean isPreferred() {
		return isPreferred;
	}

	public void setPreferred(boolean isPreferred) {
		this.isPreferred = isPreferred;
	}

	public Disabled getDisabled() {
		return disabled;
	}

	public void setDisabled(Disabled disabled) {
		this.disabled = disabled;
	}

	public WorkspaceEdit getEdit() {
		return edit;
	}

	public void setEdit(WorkspaceEdit edit) {
		this.edit = edit;
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

}
