package com.telbetix.as400.connector.conf;

/**
 * The host's answer to a FUN (XML).
 */
public class FunResponse {

	private final String response;

	/**
	 * Holds the text read from the output queue, unparsed.
	 */
	public FunResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
