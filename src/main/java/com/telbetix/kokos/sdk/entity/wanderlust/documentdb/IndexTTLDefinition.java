/*
 * Holds the expiry, in seconds, for a TTL index that MongoEntityDAO creates on a mapped document
 * field.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

public class IndexTTLDefinition {
    private long expireAfterSeconds;

    public long getExpireAfterSeconds() {
        return expireAfterSeconds;
    }

    public void setExpireAfterSeconds(long expireAfterSeconds) {
        this.expireAfterSeconds = expireAfterSeconds;
    }
}
