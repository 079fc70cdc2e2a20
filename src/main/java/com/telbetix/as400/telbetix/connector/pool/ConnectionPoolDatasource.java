/*
 * Keeps the settings given through its setters. Each getPooledConnection call builds a handler
 * from them, opens a new TelbetixConnection with it and wraps that connection in a
 * PooledConnectionImpl. The setters must run first, because nothing here checks the values.
 */
package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.as400.telbetix.connector.Logger;
import com.telbetix.as400.telbetix.connector.SSLStatus;
import com.telbetix.as400.telbetix.connector.TelbetixConnection;
import com.telbetix.as400.telbetix.connector.TelbetixConnectionHandler;
import com.telbetix.telbetix.connector.TelbetixConnectionException;

/**
 * Opens the physical connections of the pool: each one a new host session with these settings.
 */
public class ConnectionPoolDatasource {

	private String serverName;
	private String user;
	private String password;
	private String env;
	private Integer CCSID;
	private SSLStatus sslStatus;
	private Logger logger;

	public PooledConnection getPooledConnection() throws TelbetixConnectionException {
		TelbetixConnectionHandler handler = new TelbetixConnectionHandler();
		handler.setServer(serverName);
		handler.setUser(user);
		handler.setPassword(password);
		handler.setEnv(env);
		handler.setCCSID(CCSID);
		// A null SSL status leaves the handler's status unset by this class, while the other
		// settings are copied even when null.
		if (sslStatus != null)
			handler.setSslStatus(sslStatus);
		// The constructor opens the host session, so a failure throws TelbetixConnectionException
		// and no pooled connection is returned.
		TelbetixConnection connection = new TelbetixConnection(handler);
		// The logger is attached only after the session is open, so the handler has no logger
		// while it connects.
		if (logger != null)
			handler.setLogger(logger);
		return new PooledConnectionImpl(connection);
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setCCSID(Integer CCSID) {
		this.CCSID = CCSID;
	}

	public void setSslStatus(SSLStatus sslStatus) {
		this.sslStatus = sslStatus;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
