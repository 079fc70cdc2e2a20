package com.telbetix.telbetix.connector.fun;

import com.telbetix.kokos.sdk.fun.LegacyFun;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;

/**
 * A FUN as the host queues carry it: the message kind ("FUN" for F(...), "COM" for a C(...)
 * command, null for PING), the parts of the text and the INPUT, which is empty when absent so that
 * it can be cut into chunks.
 */
public class FUN {

	private String messaggio;
	private LegacyFun parts = new LegacyFun();
	/**
	 * Empty, not null, means there is no INPUT. toString() calls isEmpty() on this value.
	 */
	private String input = "";

	public FUN() {
	}

	/**
	 * Package-private, so only this package, through FUNParser, builds a FUN from parsed parts. A
	 * null parsed input becomes empty.
	 */
	FUN(String messaggio, LegacyFun parts) {
		this.messaggio = messaggio;
		this.parts = parts;
		this.input = parts.getInput() == null ? "" : parts.getInput();
	}

	public String getMessaggio() {
		return messaggio;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	/**
	 * The text of the FUN, INPUT last: F(TRE;A£MOPE_01A;) 1(T;P;K) P(...) INPUT(...).
	 */
	@Override
	public String toString() {
		// A ping prints as PING alone, and every other part is ignored.
		if (parts.isPing()) {
			return "PING";
		}
		// Only "COM" writes C(. Any other kind, including null, writes F(.
		StringBuilder text = new StringBuilder("COM".equals(messaggio) ? "C(" : "F(")
				.append(parts.getProgramma()).append(';').append(parts.getFunzione()).append(';')
				.append(parts.getMetodo()).append(')');
		// Objects are numbered from 1, and empty slots are skipped. For example, objects at
		// indexes 0 and 2 print as 1(...) and 3(...).
		for (int i = 0; i < LegacyFun.MAX_OBJECTS; i++) {
			TelbetixObject object = parts.getTelbetixObjs(i);
			if (object != null) {
				text.append(' ').append(i + 1).append('(').append(object.getType()).append(';')
						.append(object.getParameter()).append(';').append(object.getCode()).append(')');
			}
		}
		append(text, "P", parts.getParametro());
		append(text, "SG", parts.getSetupGrafico());
		append(text, "SS", parts.getSetupSetup());
		append(text, "G", parts.getGraphicMode());
		append(text, "CRO", parts.getCro());
		append(text, "NOTIFY", parts.getNotify());
		// An empty input is left out, and INPUT is always written last.
		append(text, "INPUT", input.isEmpty() ? null : input);
		return text.toString();
	}

	/**
	 * A null value leaves out the keyword. An empty string still writes keyword().
	 */
	private static void append(StringBuilder text, String keyword, String value) {
		if (value != null) {
			text.append(' ').append(keyword).append('(').append(value).append(')');
		}
	}
}
