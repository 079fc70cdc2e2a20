package com.telbetix.interpreter.assignments;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a variable expression into its assignments. Two forms are read: NAME(VALUE) pairs, as in
 * "A(1) B(x y)", and NAME=VALUE pairs separated by blanks, the name optionally in square brackets,
 * as in "[A]=1 B=2".
 */
public class AssigmentExecutor {

	private static final Pattern BRACKETED = Pattern.compile("([^\\s()=]+)\\(([^()]*)\\)");
	/**
	 * The name cannot contain blanks, brackets or "=". The value is the run of non-blanks after
	 * "=" and is empty when "=" ends the input. "[A]=1 B=2" yields A=1 and B=2.
	 */
	private static final Pattern EQUALS = Pattern.compile("\\[?\\s*([^\\s\\[\\]=]+)\\s*\\]?\\s*=\\s*(\\S*)");

	public static AssignmentList compile(String expression) {
		AssignmentList list = new AssignmentList();
		Matcher matcher = BRACKETED.matcher(expression);
		boolean found = false;
		// If any NAME(VALUE) pair is found, the NAME=VALUE form is not tried. "A(1) B(x y)" yields
		// A="1" and B="x y".
		while (matcher.find()) {
			list.getAssignments().add(new VariableAssignment(matcher.group(1), matcher.group(2)));
			found = true;
		}
		if (!found) {
			matcher = EQUALS.matcher(expression);
			while (matcher.find()) {
				list.getAssignments().add(new VariableAssignment(matcher.group(1), matcher.group(2)));
			}
		}
		// An expression matching neither form gives an empty list.
		return list;
	}
}
