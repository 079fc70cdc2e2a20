package com.telbetix.interpreter.assignments;

import java.util.ArrayList;
import java.util.List;

/**
 * The assignments an expression compiles to, in the order they are written.
 */
public class AssignmentList {

	private final List<VariableAssignment> assignments = new ArrayList<>();

	/**
	 * Returns the live list, not a copy; compile fills it through this getter.
	 */
	public List<VariableAssignment> getAssignments() {
		return assignments;
	}
}
