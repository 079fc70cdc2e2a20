/*
 * Holds authentication settings in one process-wide object reached through getInstance. The token
 * signer and the auth manager read it on each use and keep no copies. Each field has a plain
 * getter and setter with no checks, so a value is whatever the last setter stored, and an unset
 * field keeps the default given here, or else null, false or zero. The fields cover the user data
 * source, cookie attributes, the two signing secrets, token lifetimes, environments, OAuth apps
 * and identity providers, OpenID Connect client settings and the timing of the session refresh.
 */
package com.telbetix.kokos.auth.configuration;

import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.auth.model.OpenIDConnectDiscoveryDTO;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.datasource.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The dispatcher's authentication settings, set once at start from dispatcher.yaml.
 */
public class KokosAuthConfiguration {

    /**
     * Created once when the class is initialised; getInstance always returns this same object and
     * nothing replaces it.
     */
    private static final KokosAuthConfiguration INSTANCE = new KokosAuthConfiguration();

    private DataSource dataSource;
    /**
     * SameSite defaults to Lax and the secure flag to off. secureCookie is a Boolean object, so
     * after a setter is given null, getSecureCookie returns null and unboxing it throws
     * NullPointerException.
     */
    private String sameSiteCookie = "Lax";
    private Boolean secureCookie = false;
    /**
     * Both secrets stay null until set, and Algorithm.HMAC256 throws IllegalArgumentException for
     * a null secret. Token signing uses the first secret and API keys use the second.
     */
    private String authorizationTokenSecret;
    private String apiKeySecret;
    /**
     * TokenManager.sign reads these lifetimes: 30 minutes for access tokens and 240 minutes for
     * refresh tokens unless set.
     */
    private Duration accessTokenDuration = Duration.ofMinutes(30);
    private Duration refreshTokenDuration = Duration.ofMinutes(240);
    private boolean enabled;
    private Map<String, App> environments;
    /**
     * Both lists start empty rather than null, so callers can iterate them without a check until a
     * setter puts null in.
     */
    private List<OAuthApp> oauthApps = new ArrayList<>();
    private List<OAuthApp> oauthIdps = new ArrayList<>();
    private OpenIDConnectDiscoveryDTO oidcDiscovery;
    private String oidcClientId;
    private String oidcClientSecret;
    private String swaggerClientId;
    /**
     * Starts empty, like the OAuth lists, until replaced.
     */
    private List<String> oidcRedirectUris = new ArrayList<>();

    public static KokosAuthConfiguration getInstance() { return INSTANCE; }

    public DataSource getDataSource() { return dataSource; }
    public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
    public String getSameSiteCookie() { return sameSiteCookie; }
    public void setSameSiteCookie(String sameSiteCookie) { this.sameSiteCookie = sameSiteCookie; }
    public Boolean getSecureCookie() { return secureCookie; }
    public void setSecureCookie(Boolean secureCookie) { this.secureCookie = secureCookie; }
    public String getAuthorizationTokenSecret() { return authorizationTokenSecret; }
    public void setAuthorizationTokenSecret(String authorizationTokenSecret) { this.authorizationTokenSecret = authorizationTokenSecret; }
    public String getApiKeySecret() { return apiKeySecret; }
    public void setApiKeySecret(String apiKeySecret) { this.apiKeySecret = apiKeySecret; }
    public Duration getAccessTokenDuration() { return accessTokenDuration; }
    public void setAccessTokenDuration(Duration accessTokenDuration) { this.accessTokenDuration = accessTokenDuration; }
    public Duration getRefreshTokenDuration() { return refreshTokenDuration; }
    public void setRefreshTokenDuration(Duration refreshTokenDuration) { this.refreshTokenDuration = refreshTokenDuration; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Map<String, App> getEnvironments() { return environments; }
    public void setEnvironments(Map<String, App> environments) { this.environments = environments; }
    public List<OAuthApp> getOauthApps() { return oauthApps; }
    public void setOauthApps(List<OAuthApp> oauthApps) { this.oauthApps = oauthApps; }
    public List<OAuthApp> getOauthIdps() { return oauthIdps; }
    public void setOauthIdps(List<OAuthApp> oauthIdps) { this.oauthIdps = oauthIdps; }
    public OpenIDConnectDiscoveryDTO getOidcDiscovery() { return oidcDiscovery; }
    public void setOidcDiscovery(OpenIDConnectDiscoveryDTO oidcDiscovery) { this.oidcDiscovery = oidcDiscovery; }
    public String getOidcClientId() { return oidcClientId; }
    public void setOidcClientId(String oidcClientId) { this.oidcClientId = oidcClientId; }
    public String getOidcClientSecret() { return oidcClientSecret; }
    public void setOidcClientSecret(String oidcClientSecret) { this.oidcClientSecret = oidcClientSecret; }
    public String getSwaggerClientId() { return swaggerClientId; }
    public void setSwaggerClientId(String swaggerClientId) { this.swaggerClientId = swaggerClientId; }
    public List<String> getOidcRedirectUris() { return oidcRedirectUris; }
    public void setOidcRedirectUris(List<String> oidcRedirectUris) { this.oidcRedirectUris = oidcRedirectUris; }

    // The v3 session refresh: how long the leader holds its lock (and its result is kept), how long a
    // follower waits for that result, and the follower's first and longest pause between looks.
    private long oidcRefreshLockTtlMs;
    /**
     * All four are primitive longs, so each reads 0 until its setter runs; an unset lock lifetime,
     * for example, is 0 ms.
     */
    private long oidcRefreshFollowerTimeoutMs;
    private long oidcRefreshFollowerPollInitialMs;
    private long oidcRefreshFollowerPollMaxMs;

    public long getOidcRefreshLockTtlMs() { return oidcRefreshLockTtlMs; }
    public void setOidcRefreshLockTtlMs(long oidcRefreshLockTtlMs) { this.oidcRefreshLockTtlMs = oidcRefreshLockTtlMs; }
    public long getOidcRefreshFollowerTimeoutMs() { return oidcRefreshFollowerTimeoutMs; }
    public void setOidcRefreshFollowerTimeoutMs(long oidcRefreshFollowerTimeoutMs) { this.oidcRefreshFollowerTimeoutMs = oidcRefreshFollowerTimeoutMs; }
    public long getOidcRefreshFollowerPollInitialMs() { return oidcRefreshFollowerPollInitialMs; }
    public void setOidcRefreshFollowerPollInitialMs(long oidcRefreshFollowerPollInitialMs) { this.oidcRefreshFollowerPollInitialMs = oidcRefreshFollowerPollInitialMs; }
    public long getOidcRefreshFollowerPollMaxMs() { return oidcRefreshFollowerPollMaxMs; }
    public void setOidcRefreshFollowerPollMaxMs(long oidcRefreshFollowerPollMaxMs) { this.oidcRefreshFollowerPollMaxMs = oidcRefreshFollowerPollMaxMs; }
}
