package com.telbetix.as400.connector.conf;

/**
 * A host session opened by a login: its id and the host's answer to the environment change (XML).
 */
public class LoginResponse {

	private final String sessionId;
	private final String xml;

	public LoginResponse(String sessionId, String xml) {
		this.sessionId = sessionId;
		this.xml = xml;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the stored text as is; nothing here parses or checks it as XML.
	 */
	public String toXmlString() {
		return xml;
	}
}
