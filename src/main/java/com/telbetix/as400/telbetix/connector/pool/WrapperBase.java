package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.telbetix.connector.TelbeTixException;
import com.telbetix.telbetix.connector.TelbetixConnectionException;

/**
 * Base of the logical handles: a failure of the connection itself is reported to the pool, which
 * then discards the pooled connection; the error is always rethrown.
 */
public abstract class WrapperBase {

	protected final PooledConnectionImpl pooledConnection;

	protected WrapperBase(PooledConnectionImpl pooledConnection) {
		this.pooledConnection = pooledConnection;
	}

	/**
	 * Only a TelbetixConnectionException notifies the listeners. Any other TelbeTixException is
	 * rethrown without an event.
	 */
	protected void checkAndFireConnectionError(TelbeTixException e) throws TelbeTixException {
		if (e instanceof TelbetixConnectionException)
			pooledConnection.callConnectionEventListeners(PooledConnectionImpl.CONNECTION_EVENT.CONNECTION_ERROR_EVENT, e);
		throw e;
	}
}
