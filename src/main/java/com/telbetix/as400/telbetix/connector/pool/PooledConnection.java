package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.as400.telbetix.connector.ConnectionEventListener;
import com.telbetix.telbetix.connector.Connection;

/**
 * A physical connection kept by the pool; getConnection hands out a logical handle whose close
 * returns it to the pool, while close ends the physical connection.
 */
public interface PooledConnection {

	Connection getConnection();

	void close();

	/**
	 * Listeners are told when a handle is closed and when the connection fails.
	 */
	void addConnectionEventListener(ConnectionEventListener listener);
}
