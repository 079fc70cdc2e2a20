/*
 * Wraps one physical connection for the pool. getConnection hands out a ConnectionWrapper handle
 * bound to this object, and close ends the physical connection, logging any failure instead of
 * throwing it. Handles report events through callConnectionEventListeners to the registered
 * listeners.
 */
package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.as400.telbetix.connector.ConnectionEvent;
import com.telbetix.as400.telbetix.connector.ConnectionEventListener;
import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.TelbeTixException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public class PooledConnectionImpl implements PooledConnection {

	public enum CONNECTION_EVENT {
		CONNECTION_CLOSED_EVENT, CONNECTION_ERROR_EVENT
	}

	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(PooledConnectionImpl.class);
	private final Connection physicalConnection;
	/**
	 * Copy-on-write lets listeners be added while an event is being delivered without disturbing
	 * the iteration.
	 */
	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

	public PooledConnectionImpl(Connection physicalConnection) {
		this.physicalConnection = physicalConnection;
	}

	@Override
	public Connection getConnection() {
		try {
			return ConnectionWrapper.getInstance(this, physicalConnection);
		} catch (TelbeTixException e) {
			// A checked failure while building the handle becomes an unchecked
			// IllegalStateException, because the interface method declares no exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() {
		try {
			physicalConnection.close();
		} catch (TelbeTixException e) {
			LOGGER.warn("Error closing the physical connection", e);
		}
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Builds one event with this object as its source and the given exception, then calls each
	 * listener in registration order. Any type other than CONNECTION_CLOSED_EVENT goes to
	 * connectionErrorOccurred.
	 */
	void callConnectionEventListeners(CONNECTION_EVENT eventType, TelbeTixException exception) {
		ConnectionEvent event = new ConnectionEvent(this, exception);
		for (ConnectionEventListener listener : listeners) {
			if (eventType == CONNECTION_EVENT.CONNECTION_CLOSED_EVENT)
				listener.connectionClosed(event);
			else
				listener.connectionErrorOccurred(event);
		}
	}
}
