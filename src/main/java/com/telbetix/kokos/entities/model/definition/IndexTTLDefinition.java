/*
 * Holds an index expiry time in seconds, which is 0 until it is set.
 */
package com.telbetix.kokos.entities.model.definition;

public class IndexTTLDefinition {

	private long expireAfterSeconds;

	public long getExpireAfterSeconds() {
		return expireAfterSeconds;
	}

	public void setExpireAfterSeconds(long expireAfterSeconds) {
		this.expireAfterSeconds = expireAfterSeconds;
	}

}
