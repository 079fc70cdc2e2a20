package com.telbetix.cobol_source;

/**
 * The COBOL example program in Java: it answers a greeting for the name it is called with.
 * <pre>
 *  LINKAGE SECTION.
 *  01 NAM      PIC X(30).
 *  01 RESPONSE PIC X(40).
 *  PROCEDURE DIVISION USING NAM RESPONSE.
 *      MOVE SPACES TO RESPONSE.
 *      STRING "HELLO " DELIMITED BY SIZE NAM DELIMITED BY SIZE INTO RESPONSE.
 *      GOBACK.
 * </pre>
 * The fields keep their COBOL lengths: a longer name is cut at 30 characters and a missing one is
 * spaces; the caller gets RESPONSE without its trailing spaces.
 */
public class CobolExample {

	private static final int NAM_LENGTH = 30;
	private static final int RESPONSE_LENGTH = 40;

	public String callExample(String nam) {
		String namField = picX(nam, NAM_LENGTH);
		// "HELLO " plus the 30-character field is 36 characters, so RESPONSE is only padded to 40
		// and never cut. "ANN" gives "HELLO ANN" and null gives "HELLO" once trailing spaces are
		// stripped.
		String response = picX("HELLO " + namField, RESPONSE_LENGTH);
		return response.stripTrailing();
	}

	/** A MOVE into a PIC X field of the given length: cut to it, or filled with spaces. */
	private static String picX(String value, int length) {
		// A null name is treated as empty, which makes the field all spaces.
		String text = value == null ? "" : value;
		return text.length() >= length ? text.substring(0, length) : text + " ".repeat(length - text.length());
	}
}
