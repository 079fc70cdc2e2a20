/*
 * Three response error codes kept as compile-time int constants, each with a static getter that
 * returns the same value.
 */
package com.telbetix.jardis.core.lsp.model;

public class ResponseErrorCode {

	// unknown error
	public final static int UnknownErrorCode = -32001;

	// method is not available
	public final static int MethodNotFound = -32601;

	// request got cancelled
	public final static int RequestCancelled = -32800;

	/**
	 * Classes that read a constant field directly get its value inlined at compile time. Changing
	 * a number therefore needs those classes recompiled, while callers of these getters do not.
	 */
	public static int getUnknownerrorcode() {
		return UnknownErrorCode;
	}

	public static int getMethodnotfound() {
		return MethodNotFound;
	}

	public static int getRequestcancelled() {
		return RequestCancelled;
	}
}
