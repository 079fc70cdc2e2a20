package com.telbetix.telbetix.connector.fun;

import com.telbetix.kokos.sdk.fun.LegacyFun;
import com.telbetix.kokos.sdk.fun.LegacyFunParser;

/**
 * Parses the text of a FUN, or of a C(...) command, with the SDK's parser of the legacy syntax.
 */
public class FUNParser {

	public FUN parse(String text) {
		// Null text is parsed as the empty string.
		String trimmed = text == null ? "" : text.trim();
		// A case-insensitive "C(" prefix marks a command. It is rewritten so the legacy parser
		// reads it as a FUN, for example "c(A;B;C)" becomes "F(A;B;C)".
		boolean command = trimmed.regionMatches(true, 0, "C(", 0, 2);
		LegacyFun parts = new LegacyFunParser().parse(command ? "F" + trimmed.substring(1) : trimmed);
		// The kind is null for PING, "COM" for a command and "FUN" otherwise.
		return new FUN(parts.isPing() ? null : command ? "COM" : "FUN", parts);
	}
}
