/*
 * Coordinates OpenID Connect token refreshes so that concurrent callers holding tokens for the
 * same app and session-id claim can share one refresh. refreshSession derives a lock-scope user
 * from the token's session-id claim. It first tries refresh state already saved in the session
 * store. Failing that, it competes for a session lock. The lock holder runs doLeaderRefresh: it
 * reloads tokens, updates the refreshed user's session, saves the new tokens as shared state with
 * a TTL derived from the lock TTL, publishes an event and releases the lock. Callers that miss the
 * lock poll that shared state with growing delays until a deadline.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.telbetix.kokos.auth.OpenIDConnectService;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OpenIDConnectTokenResponseDTO;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.events.model.SessionRefreshEvent;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.model.KokosUser;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRefreshCoordinator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionRefreshCoordinator.class);

    /**
     * Both contexts are stored through a SessionDAO built from the lock-scope user, so the lock
     * and the shared state are keyed by the same app and session id.
     */
    private static final String LOCK_CONTEXT = "oidc_refresh";
    private static final String STATE_CONTEXT = "oidc_refresh_state";
    private static final String CLAIM_SESSION_ID = "sid";
    /**
     * These five keys must match between persistRefreshState and readRefreshState; a state map
     * missing any of them is treated as absent.
     */
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String FIELD_REFRESH_TOKEN = "refresh_token";
    private static final String FIELD_EXPIRES_IN = "expires_in";
    private static final String FIELD_REFRESH_EXPIRES_IN = "refresh_expires_in";
    private static final String FIELD_REFRESHED_AT_EPOCH_MS = "refreshed_at_epoch_ms";

    /**
     * Refreshes a user session using a lock (via SessionDAO) scoped to the app and the
     * session id, so that only one refresh is performed at a time. If refresh state has
     * already been persisted it is reused; otherwise, if the lock cannot be acquired, the
     * caller waits for the leader refresh to complete within a configured timeout.
     */
    public RefreshResult refreshSession(String appId, String accessToken, String refreshToken)
            throws Exception {

        // A blank refresh token fails before any lock or store access, so followers never wait on
        // a request that could not refresh.
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new Exception("Missing refresh token");
        }

        // Throws if neither token carries a session-id claim, because without it there is no key
        // to lock or share state on.
        KokosUser lockScopeUser = buildLockScopeUser(appId, accessToken, refreshToken);
        SessionDAO lockScopeSessionDAO = new SessionDAO(lockScopeUser);
        // Taken before the state check and lock attempt, so a follower's wait deadline counts from
        // the start of the whole call, not from when polling begins.
        long refreshStartedAt = System.currentTimeMillis();
        long lockTtlMs = getLockTtlMs();
        // A fresh random owner id per call lets releaseLock be matched to this caller's lock.
        String lockOwnerId = UUID.randomUUID().toString();

        // Reuse the state persisted by a previous leader refresh, if any.
        RefreshResult persistedStateResult = tryUsePersistedState(appId, lockScopeSessionDAO);
        if (persistedStateResult != null) {
            return persistedStateResult;
        }

        // Only a caller that wins the lock proceeds to the token endpoint; any other caller
        // becomes a follower.
        if (!lockScopeSessionDAO.tryAcquireLock(LOCK_CONTEXT, lockOwnerId, lockTtlMs)) {
            return waitForLeaderRefresh(appId, lockScopeSessionDAO, refreshStartedAt, lockTtlMs);
        }

        return doLeaderRefresh(appId, refreshToken, lockScopeSessionDAO, lockOwnerId, lockTtlMs);
    }

    /**
     * Performs the leader refresh: refreshes tokens with the authorization server,
     * authorizes a new KokosUser, and persists refresh state for follower requests.
     */
    private RefreshResult doLeaderRefresh(String appId, String refreshToken,
                                           SessionDAO lockScopeSessionDAO, String lockOwnerId,
                                           long lockTtlMs) throws Exception {
        try {
            OpenIDConnectTokenResponseDTO dto = OpenIDConnectService.reloadSession(refreshToken);
            // The refresh token passed to authorize is the new one from the response, not the one
            // the caller supplied.
            KokosUser refreshedUser = OpenIDConnectService.authorize(appId, dto.getAccessToken(), dto.getRefreshToken());

            SessionDAO refreshedSessionDAO = new SessionDAO(refreshedUser);
            // The session TTL is the time left until the refreshed user expires, floored at one
            // second by secondsUntilUserExpiration.
            refreshedSessionDAO.refresh(secondsUntilUserExpiration(refreshedUser));
            // State is saved only after the session refresh succeeds, so followers never pick up
            // tokens from a refresh that failed part way.
            persistRefreshState(lockScopeSessionDAO, dto, System.currentTimeMillis(), lockTtlMs);

            // Event publishing swallows its own errors, so a messaging failure cannot turn a
            // successful refresh into an exception.
            publishSessionRefreshEvent(refreshedUser);

            return new RefreshResult(
                    refreshedUser,
                    dto.getAccessToken(),
                    dto.getRefreshToken(),
                    dto.getExpiresIn(),
                    dto.getRefreshExpiresIn()
            );
        } catch (Exception e) {
            // On an irrecoverable error the lock-scope session is cleared, and the original
            // exception is still rethrown to the caller.
            if (isIrrecoverableRefreshError(e)) {
                lockScopeSessionDAO.clear();
            }
            throw e;
        } finally {
            // Runs on success and failure alike; a failed release is only logged, so it never
            // hides the result or the original exception.
            try {
                lockScopeSessionDAO.releaseLock(LOCK_CONTEXT, lockOwnerId);
            } catch (Exception e) {
                LOGGER.warn("Unable to release OIDC refresh lock: {}", e.getMessage());
            }
        }
    }

    /**
     * Followers poll for persisted refresh state while the leader refresh is in progress.
     * If the leader does not publish state before the follower timeout, the call fails.
     */
    private RefreshResult waitForLeaderRefresh(String appId, SessionDAO lockScopeSessionDAO,
                                               long refreshStartedAt, long lockTtlMs) throws Exception {
        long timeoutMs = getFollowerTimeoutMs();
        long pollDelayMs = getFollowerPollInitialMs();
        long maxPollDelayMs = getFollowerPollMaxMs();
        // For example, with a start time of 10000 ms and a timeout of 5000 ms, polling stops once
        // the clock reaches 15000 ms.
        long waitDeadline = refreshStartedAt + timeoutMs;

        while (System.currentTimeMillis() < waitDeadline) {
            RefreshResult persistedStateResult = tryUsePersistedState(appId, lockScopeSessionDAO);
            if (persistedStateResult != null) {
                return persistedStateResult;
            }

            // This probe succeeds only when no other owner holds the lock. It is released at once,
            // so it only tests the lock and does not take over the leader role.
            String probeOwnerId = UUID.randomUUID().toString();
            if (lockScopeSessionDAO.tryAcquireLock(LOCK_CONTEXT, probeOwnerId, lockTtlMs)) {
                lockScopeSessionDAO.releaseLock(LOCK_CONTEXT, probeOwnerId);
            }

            try {
                Thread.sleep(pollDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Exception("Interrupted while waiting for OIDC session refresh", e);
            }

            // The delay doubles up to the cap. With an initial 50 ms and a cap of 400 ms, the
            // sleeps are 50, 100, 200, 400, 400 ms.
            pollDelayMs = Math.min(pollDelayMs * 2, maxPollDelayMs);
        }

        // Reached when no usable state appeared before the deadline, including when the leader
        // failed without saving state.
        throw new Exception("Timeout while waiting for OIDC session refresh");
    }

    /**
     * Attempts to build a RefreshResult from persisted refresh state in the session.
     */
    private RefreshResult tryUsePersistedState(String appId, SessionDAO sessionDAO) {
        RefreshState refreshState = readRefreshState(sessionDAO);
        if (refreshState == null) {
            return null;
        }

        try {
            // Saved tokens are authorized again on every reuse; if they are rejected, the method
            // returns null as if no state existed.
            KokosUser refreshedUser = OpenIDConnectService.authorize(
                    appId,
                    refreshState.accessToken(),
                    refreshState.refreshToken()
            );

            return new RefreshResult(
                    refreshedUser,
                    refreshState.accessToken(),
                    refreshState.refreshToken(),
                    refreshState.expiresIn(),
                    refreshState.refreshExpiresIn()
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Persists the refresh token response and timestamp for follower requests.
     */
    private void persistRefreshState(SessionDAO sessionDAO, OpenIDConnectTokenResponseDTO dto,
                                     long refreshedAtEpochMs, long lockTtlMs) {
        Map<String, String> state = new HashMap<>();
        state.put(FIELD_ACCESS_TOKEN, dto.getAccessToken());
        state.put(FIELD_REFRESH_TOKEN, dto.getRefreshToken());
        state.put(FIELD_EXPIRES_IN, Long.toString(dto.getExpiresIn()));
        state.put(FIELD_REFRESH_EXPIRES_IN, Long.toString(dto.getRefreshExpiresIn()));
        state.put(FIELD_REFRESHED_AT_EPOCH_MS, Long.toString(refreshedAtEpochMs));

        // The state lives only as long as the lock TTL rounded up to whole seconds, so it serves
        // followers of this refresh and then expires.
        sessionDAO.save(STATE_CONTEXT, state, stateTtlSeconds(lockTtlMs));
    }

    /**
     * Reads persisted refresh state from the session and validates its content.
     */
    private RefreshState readRefreshState(SessionDAO sessionDAO) {
        Map<String, String> state = sessionDAO.read(STATE_CONTEXT);
        // An absent or empty map both mean that no leader has saved state yet.
        if (state == null || state.isEmpty()) {
            return null;
        }

        String accessToken = state.get(FIELD_ACCESS_TOKEN);
        String refreshToken = state.get(FIELD_REFRESH_TOKEN);
        String expiresIn = state.get(FIELD_EXPIRES_IN);
        String refreshExpiresIn = state.get(FIELD_REFRESH_EXPIRES_IN);
        String refreshedAt = state.get(FIELD_REFRESHED_AT_EPOCH_MS);

        if (accessToken == null || refreshToken == null || expiresIn == null
                || refreshExpiresIn == null || refreshedAt == null) {
            return null;
        }

        // Any unparsable numeric field discards the whole state rather than returning partial
        // values.
        try {
            return new RefreshState(accessToken, refreshToken,
                    Long.parseLong(expiresIn),
                    Long.parseLong(refreshExpiresIn),
                    Long.parseLong(refreshedAt));
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid OIDC refresh state format found in session: {}", e.getMessage());
            return null;
        }
    }

    private KokosUser buildLockScopeUser(String appId, String accessToken, String refreshToken)
            throws Exception {
        String sessionId = extractSessionId(accessToken);
        // The access token is tried first; the refresh token is a fallback when the access token
        // lacks the claim or cannot be decoded.
        if (sessionId == null) {
            sessionId = extractSessionId(refreshToken);
        }
        if (sessionId == null) {
            throw new Exception("Missing OIDC session id claim");
        }

        KokosUser lockScopeUser = new KokosUser();
        lockScopeUser.setApp(appId);
        lockScopeUser.setSessionId(sessionId);
        return lockScopeUser;
    }

    private String extractSessionId(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }

        try {
            // JWT.decode only parses the token without verifying its signature, so this claim is
            // used purely as a lock key.
            DecodedJWT decoded = JWT.decode(token);
            // Returns null when the claim is missing or not a string.
            return decoded.getClaim(CLAIM_SESSION_ID).asString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private int secondsUntilUserExpiration(KokosUser user) {
        long seconds = (user.getExpiresAt() - Instant.now().toEpochMilli()) / 1000L;
        // Past or near expiry is clamped to one second. For example, 90500 ms remaining gives 90
        // seconds, while -2000 ms gives 1.
        return Math.max(1, (int) seconds);
    }

    private int stateTtlSeconds(long lockTtlMs) {
        // Rounds up. For example, a lock TTL of 2500 ms gives 3 seconds, and 1 ms gives 1.
        return Math.max(1, (int) Math.ceil(lockTtlMs / 1000.0));
    }

    private boolean isIrrecoverableRefreshError(Exception e) {
        if (e.getMessage() == null) {
            return false;
        }
        // Lower-casing lets "INVALID_GRANT" or "Status: 401" in an exception message match too.
        String message = e.getMessage().toLowerCase();
        return message.contains("invalid_grant")
                || message.contains("status: 400")
                || message.contains("status: 401");
    }

    private long getLockTtlMs() {
        // Every configured duration is clamped to at least 1 ms, and the poll maximum is kept at
        // or above the initial poll delay, so the backoff never shrinks.
        return Math.max(1L, KokosAuthConfiguration.getInstance().getOidcRefreshLockTtlMs());
    }

    private long getFollowerTimeoutMs() {
        return Math.max(1L, KokosAuthConfiguration.getInstance().getOidcRefreshFollowerTimeoutMs());
    }

    private long getFollowerPollInitialMs() {
        return Math.max(1L, KokosAuthConfiguration.getInstance().getOidcRefreshFollowerPollInitialMs());
    }

    private long getFollowerPollMaxMs() {
        return Math.max(getFollowerPollInitialMs(),
                KokosAuthConfiguration.getInstance().getOidcRefreshFollowerPollMaxMs());
    }

    /**
     * Publishes a SessionRefreshEvent for the refreshed user; failures are only logged.
     */
    private void publishSessionRefreshEvent(KokosUser user) {
        try {
            SessionRefreshEvent event = new SessionRefreshEvent("kokos-dispatcher", user);
            EventProducer.getInstance().publish(
                    "telbetixAuthEvtExchange",
                    "AUTHENTICATION_EVT_QUEUE.in",
                    event);
        } catch (Exception e) {
            LOGGER.error("Failed to publish session refresh event for user {}: {}",
                    user.getUsername(), e.getMessage());
        }
    }

    /**
     * Returned to callers of refreshSession, whether the tokens came from a leader refresh or from
     * reused state.
     */
    public record RefreshResult(
            KokosUser user,
            String accessToken,
            String refreshToken,
            long accessTokenExpiresIn,
            long refreshTokenExpiresIn
    ) {}

    /**
     * The refreshed-at timestamp is parsed and kept here, but no shown code reads it.
     */
    private record RefreshState(
            String accessToken,
            String refreshToken,
            long expiresIn,
            long refreshExpiresIn,
            long refreshedAtEpochMs
    ) {}

}
