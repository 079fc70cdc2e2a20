package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.Statement;
import com.telbetix.telbetix.connector.TelbeTixException;
import com.telbetix.telbetix.connector.TelbetixConnectionException;
import com.telbetix.telbetix.connector.fun.FUN;

/**
 * The physical connection: one host session opened by a TelbetixConnectionHandler. A FUN is written
 * to the session's input queue and its answer read from the output queue.
 */
public class TelbetixConnection implements Connection {

	private final TelbetixConnectionHandler handler;
	private boolean closed;

	/**
	 * The session is opened in the constructor, so a failed open leaves no connection object.
	 */
	public TelbetixConnection(TelbetixConnectionHandler handler) throws TelbetixConnectionException {
		this.handler = handler;
		try {
			handler.connect();
		} catch (ConnectionException e) {
			throw new TelbetixConnectionException(e);
		}
	}

	/**
	 * Sends the FUN and waits for the whole answer. A queue failure breaks the connection.
	 */
	synchronized String execute(String fun) throws TelbeTixException {
		// Synchronized with close, so two FUNs never interleave their chunks or replies on the
		// same queues.
		if (closed)
			throw new TelbetixConnectionException("Connection closed");
		Request request = new Request();
		request.setFun(fun);
		try {
			handler.writeToQueue(request);
			return handler.readFromQueue(request);
		} catch (CommunicationException e) {
			throw new TelbetixConnectionException(e);
		}
	}

	@Override
	public Statement createStatement() {
		return new TelbetixStatement(this, null);
	}

	@Override
	public PreparedStatement prepareStatement(String fun) {
		return new TelbetixStatement(this, fun);
	}

	@Override
	public PreparedStatement prepareStatement(FUN fun) {
		// The FUN is sent in its text form.
		return new TelbetixStatement(this, fun.toString());
	}

	@Override
	public String getMetaData() {
		return handler.getResponseFromChangeEnv();
	}

	@Override
	public String getUsername() {
		return handler.getUser();
	}

	@Override
	public boolean isClosed() {
		// Set only by close here.
		return closed;
	}

	@Override
	public synchronized void close() throws TelbeTixException {
		if (closed)
			return;
		// Marked closed before disconnecting, so a failed disconnect is not tried again by a
		// second close.
		closed = true;
		try {
			handler.disconnect();
		} catch (ConnectionException e) {
			throw new TelbetixConnectionException(e);
		}
	}
}
