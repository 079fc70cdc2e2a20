package com.telbetix.interpreter.assignments;

/**
 * One assignment of an expression: a variable name and the value given to it.
 */
public class VariableAssignment {

	private final Operand variableName;
	private final Operand variableValue;

	/**
	 * Both sides are kept exactly as matched, with no trimming or evaluation.
	 */
	public VariableAssignment(String variableName, String variableValue) {
		this.variableName = new Operand(variableName);
		this.variableValue = new Operand(variableValue);
	}

	public Operand getVariableName() {
		return variableName;
	}

	public Operand getVariableValue() {
		return variableValue;
	}

	/**
	 * A side of an assignment, as written in the expression.
	 */
	public static class Operand {

		private final String value;

		/**
		 * Package-private, so operands are only built inside this package.
		 */
		Operand(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
