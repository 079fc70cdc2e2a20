package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.TelbeTixException;
import com.telbetix.telbetix.connector.Statement;
import com.telbetix.telbetix.connector.fun.FUN;

/**
 * Wraps a connector Connection as a logical handle handed out by a pooled connection; closing the
 * handle marks only this wrapper closed and notifies the pool, it never closes the underlying
 * connection.
 */
public class ConnectionWrapper extends WrapperBase implements Connection {

	/**
	 * Factory method to get instance of ConnectionWrapper
	 * 
	 * @param pc  pooled connection that own wrapped connection
	 * @param smc Telbetix Connection (connector) to be wrapped
	 * @return new instance of wrapping class
	 * @throws TelbeTixException
	 */
	protected static ConnectionWrapper getInstance(PooledConnectionImpl pc, Connection smc) throws TelbeTixException {
		return new ConnectionWrapper(pc, smc);
	}

	protected Connection sc = null;
	/**
	 * Message of the exception thrown by every checked call once this handle has been closed.
	 */
	private final String invalidHandleStr = "Logical handle no longer valid"; // method called on closed logical handle
	private boolean closed;

	/**
	 * Constructor. This super class stubs needed method for wrapping Connection
	 * class.
	 * 
	 * @param pc  pooled connection that own wrapped connection
	 * @param smc Telbetix Connection (connector) to be wrapped
	 * @throws TelbeTixException
	 */
	public ConnectionWrapper(PooledConnectionImpl pc, Connection smc) throws TelbeTixException {
		super(pc);
		sc = smc;
		closed = false;
	}

	/**
	 * Guard for calls that must fail on a closed handle; getMetaData and getUsername skip it and
	 * still reach the underlying connection.
	 */
	protected void checkClosed() throws TelbeTixException {
		if (closed) {
			throw new TelbeTixException(invalidHandleStr);
		}
	}

	/** 
	 * Close this Connection instance. */
	@Override
	public void close() throws TelbeTixException {
		close(true);
	}

	/** 
	 * Intern close method, have a  boolean param to get the option to avoid to fire
	 * close event on controller pools.
	 * 
	 * @param fireEvent
	 * @throws TelbeTixException
	 */
	protected void close(boolean fireEvent) throws TelbeTixException {
		// Locks on the pooled connection so a concurrent close of the same handle cannot fire the
		// closed event twice.
		synchronized (pooledConnection) { 
			if (closed == true) // check not already closed ?
				return;

			// With fireEvent false the pool itself is tearing down and must not be told again; the
			// handle is still marked closed.
			if (fireEvent) // close active connection ? false if pooled connection need closure
				pooledConnection.callConnectionEventListeners(PooledConnectionImpl.CONNECTION_EVENT.CONNECTION_CLOSED_EVENT, null);
			closed = true;
		}
	}

	/**
	 * Create a Statement instance for the calling connection.
	 */
	@Override
	public Statement createStatement() throws TelbeTixException {
		checkClosed();
		try {
			return StatementWrapper.getInstance(pooledConnection, sc.createStatement());
		} catch (TelbeTixException e) {
			// The connector error is handed to the pool check; if that returns without throwing,
			// the caller receives null instead of a statement.
			checkAndFireConnectionError(e);
		}
		return null;
	}

	/**
	 * Retrieve the metadata of this connection
	 * 
	 * @return String containing metadata attached to the connection.
	 */
	@Override
	public String getMetaData() {
		return sc.getMetaData();
	}

	/**
	 * Retrieve the username is use on this connection
	 * 
	 * @return String username on server
	 */
	@Override
	public String getUsername() {
		return sc.getUsername();
	}

	/**
	 * Checks if connection is closed .. underline connection can give an exception
	 * on call status
	 */
	@Override
	public boolean isClosed() throws TelbeTixException {
		// True if either this handle or the underlying connection is closed; the underlying check
		// may itself throw.
		return closed || sc.isClosed();
	}

	@Override
	public PreparedStatement prepareStatement(String fun) throws TelbeTixException {
		checkClosed();
		try {
			return PreparedStatementWrapper.getInstance(pooledConnection, sc.prepareStatement(fun));
		} catch (TelbeTixException e) {
			checkAndFireConnectionError(e);
		}
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(FUN fun) throws TelbeTixException {
		checkClosed();
		try {
			return PreparedStatementWrapper.getInstance(pooledConnection, sc.prepareStatement(fun));
		} catch (TelbeTixException e) {
			checkAndFireConnectionError(e);
		}
		return null;
	}

}
