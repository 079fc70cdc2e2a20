/*
 * Receives a pooled connection's events, with one method for a closed handle and one for an error.
 */
package com.telbetix.as400.telbetix.connector;

import java.util.EventListener;

public interface ConnectionEventListener extends EventListener {

	void connectionClosed(ConnectionEvent event);

	void connectionErrorOccurred(ConnectionEvent event);
}
