package com.telbetix.jardis.core.lsp.model;

/**
 * The protocol currently supports the following diagnostic severities.
 */
public class DiagnosticSeverity {

	/**
	 * Reports an error.
	 */
	public static final int Error = 1;

	/**
	 * Reports a warning.
	 */
	public static final int Warning = 2;

	/**
	 * Reports an information.
	 */
	public static final int Information = 3;

	/**
	 * Reports a hint.
	 */
	public static final int Hint = 4;

	/**
	 * Plain int constants, not an enum: Error is 1, Warning 2, Information 3 and Hint 4. The
	 * getters return them unchanged.
	 */
	public static int getError() {
		return Error;
	}

	public static int getWarning() {
		return Warning;
	}

	public static int getInformation() {
		return Information;
	}

	public static int getHint() {
		return Hint;
	}
}
