/*
 * Records whether a host session's connection uses TLS: enabled or disabled.
 */
package com.telbetix.as400.telbetix.connector;

public enum SSLStatus {
	SSL_ENABLED, SSL_DISABLED
}
