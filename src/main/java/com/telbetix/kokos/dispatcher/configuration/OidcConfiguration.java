/*
 * A mutable bean with one setter per property, so any value can be replaced after construction.
 * The discovery address and the three client ids and secret default to null. redirectUris starts
 * as an empty list. The four refresh timings have defaults: 10,000 ms for the lock TTL and for the
 * follower timeout, 50 ms for the first follower poll and 1,000 ms for the longest.
 */
package com.telbetix.kokos.dispatcher.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The OpenID Connect identity provider of the v3 login: its discovery document, the dispatcher's
 * client, the client id offered to swagger, the redirect address prefixes a login may go back
 * to, and the timings of the session refresh (milliseconds).
 */
public class OidcConfiguration {
    private String discoveryUrl;
    private String clientId;
    private String clientSecret;
    private String swaggerClientId;
    /**
     * Starts empty rather than null, so the getter returns a list when none is configured; the
     * setter replaces the list with whatever is passed, null included.
     */
    private List<String> redirectUris = new ArrayList<>();

    public String getDiscoveryUrl() { return discoveryUrl; }
    public void setDiscoveryUrl(String discoveryUrl) { this.discoveryUrl = discoveryUrl; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getSwaggerClientId() { return swaggerClientId; }
    public void setSwaggerClientId(String swaggerClientId) { this.swaggerClientId = swaggerClientId; }
    public List<String> getRedirectUris() { return redirectUris; }
    public void setRedirectUris(List<String> redirectUris) { this.redirectUris = redirectUris; }

    /**
     * 10,000 ms is 10 seconds.
     */
    private long refreshLockTtlMs = 10_000;
    /**
     * By default equal to the lock TTL, 10,000 ms.
     */
    private long refreshFollowerTimeoutMs = 10_000;
    /**
     * Defaults 50 ms and 1,000 ms. Nothing here checks that the initial value stays below the max
     * or that either one is positive, so configured values are taken as given.
     */
    private long refreshFollowerPollInitialMs = 50;
    private long refreshFollowerPollMaxMs = 1_000;

    public long getRefreshLockTtlMs() { return refreshLockTtlMs; }
    public void setRefreshLockTtlMs(long refreshLockTtlMs) { this.refreshLockTtlMs = refreshLockTtlMs; }
    public long getRefreshFollowerTimeoutMs() { return refreshFollowerTimeoutMs; }
    public void setRefreshFollowerTimeoutMs(long refreshFollowerTimeoutMs) { this.refreshFollowerTimeoutMs = refreshFollowerTimeoutMs; }
    public long getRefreshFollowerPollInitialMs() { return refreshFollowerPollInitialMs; }
    public void setRefreshFollowerPollInitialMs(long refreshFollowerPollInitialMs) { this.refreshFollowerPollInitialMs = refreshFollowerPollInitialMs; }
    public long getRefreshFollowerPollMaxMs() { return refreshFollowerPollMaxMs; }
    public void setRefreshFollowerPollMaxMs(long refreshFollowerPollMaxMs) { this.refreshFollowerPollMaxMs = refreshFollowerPollMaxMs; }
}
