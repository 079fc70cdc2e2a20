package com.telbetix.as400.telbetix.connector.pool;

/**
 * Event asking the connection factory to empty its pool of idle connections.
 */
public class ClearObjectPool {
}
