/*
 * Holds a host name, user and password fixed at construction. validate throws
 * IllegalArgumentException when the server or user is null or blank, or the password is null or
 * empty.
 */
package com.telbetix.as400.connector.conf;

/**
 * The host and the user whose pooled connections carry the FUN traffic.
 */
public class Credentials {

	private final String server;
	private final String user;
	private final String password;

	public Credentials(String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * A password of only spaces passes, because the password is checked for emptiness while the
	 * server and user are checked for blankness.
	 */
	public void validate() {
		if (server == null || server.isBlank() || user == null || user.isBlank() || password == null || password.isEmpty())
			throw new IllegalArgumentException("AS400 server, user and password must be configured");
	}
}
