/*
 * Keeps short-lived OAuth2 authorization codes for this server's own clients and signs tokens for
 * them. createClientRedirectURI stores a random code with the user, app, client id and properties,
 * links the caller's state to that code, and appends the code to the client's redirect URI.
 * checkCode and checkState later read that record back, and clearCode and clearState remove
 * entries. Both maps are static, so every caller in the process shares them through synchronized
 * wrappers. Client credentials are checked against the OAuth apps in the auth configuration.
 */
package com.telbetix.kokos.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.OAuth2TemporaryCode;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.auth.model.TokenTypes;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class OAuth2Service {

    public static final String STATE = "state";
    public static final String CLIENT_ID = "clientId";
    public static final String CLIENT_SECRET = "clientSecret";
    public static final String CODE = "code";
    public static final String DEFAULT_REDIRECT_URI = "/app/%s/authentication/oauth2/authorize/successful";
    /**
     * Keyed by the generated UUID string; an entry stays until clearCode removes it.
     */
    private static final Map<String, OAuth2TemporaryCode> temporaryCodes = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps a client's state value to its code, so a state can be resolved to the record in
     * temporaryCodes.
     */
    private static final Map<String, String> temporaryStates = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reusing a state replaces its earlier link, because put overwrites the value for a duplicate
     * key. Example: redirectURI "/cb?x=1" keeps its path and yields "/cb?x=1&code=<uuid>", while
     * "/cb" yields "/cb?code=<uuid>".
     */
    public static URI createClientRedirectURI(String redirectURI, String user, String app, String state, String clientId, Map<String, String> properties) throws URISyntaxException {
        String temporaryCode = UUID.randomUUID().toString();
        OAuth2TemporaryCode code = new OAuth2TemporaryCode();
        code.setCode(temporaryCode);
        code.setUsername(user);
        code.setApp(app);
        code.setClientId(clientId);
        code.setProperties(properties);
        temporaryCodes.put(temporaryCode, code);
        temporaryStates.put(state, temporaryCode);
        URI uri = URI.create(redirectURI);

        // Any query the client already registered is kept, and the code is added after it with
        // "&".
        String existingQuery = uri.getQuery();
        String newParams = String.format("code=%s", temporaryCode);

        String updatedQuery;
        if (existingQuery != null && !existingQuery.isEmpty()) {
            updatedQuery = existingQuery + "&" + newParams;
        } else {
            updatedQuery = newParams;
        }

        // The multi-argument URI constructor re-quotes characters that are illegal in each
        // component, which is why the parts are passed separately instead of joined as text.
        return new URI(
                uri.getScheme(),
                uri.getUserInfo(),
                uri.getHost(),
                uri.getPort(),
                uri.getPath(),
                updatedQuery,
                uri.getFragment()
        );
    }

    /**
     * Returns the stored record without removing it; the code stays usable until clearCode is
     * called. An unknown code throws a plain Exception.
     */
    public static OAuth2TemporaryCode checkCode(String code) throws Exception {
        if (temporaryCodes.containsKey(code)) {
            return temporaryCodes.get(code);
        } else {
            throw new Exception("Unhautorized");
        }

    }

    /**
     * Resolves in two steps, state to code and code to record, so it also fails when the state is
     * known but its code was already cleared.
     */
    public static OAuth2TemporaryCode checkState(String state) throws Exception {
        if (temporaryStates.containsKey(state) && temporaryCodes.containsKey(temporaryStates.get(state))) {
            return temporaryCodes.get(temporaryStates.get(state));
        } else {
            throw new Exception("Unhautorized");
        }
    }

    public static void clearCode(String code) {
        temporaryCodes.remove(code);
    }

    public static void clearState(String state) {
        temporaryStates.remove(state);
    }

    /**
     * Takes the first configured app whose client id matches, or an empty Optional if none does.
     */
    public static Optional<OAuthApp> getOAuthApp(String clientId) {
        return KokosAuthConfiguration.getInstance().getOauthApps().stream().filter(a -> a.getClientId().equals(clientId)).findFirst();
    }

    /**
     * False both for an unknown client id and for a wrong secret.
     */
    public static boolean isClientSecretValid(String clientId, String clientSecret) {
        Optional<OAuthApp> app = getOAuthApp(clientId);
        return app.isPresent() && app.get().getClientSecret().equals(clientSecret);
    }

    public static String getAccessToken(String user, String applicationId, Map<String, String> properties) throws JsonProcessingException {
        return signToken(user, applicationId, properties, TokenTypes.ACCESS_TOKEN);
    }

    public static String getRefreshToken(String user, String applicationId, Map<String, String> properties) throws JsonProcessingException {
        return signToken(user, applicationId, properties, TokenTypes.REFRESH_TOKEN);
    }

    /**
     * Each call creates a new session id, so an access token and a refresh token from separate
     * calls carry different SESSION_ID claims. Properties are stored as one JSON string claim, and
     * DEVICE is always "W".
     */
    private static String signToken(String user, String applicationId, Map<String, String> properties, TokenTypes tokenType) throws JsonProcessingException {
        TokenManager tokenManager = new TokenManager();
        String sessionId = tokenManager.createSessionId();
        Map<String, String> claims = new HashMap<>();
        claims.put(Claims.SESSION_ID.name(), sessionId);
        claims.put(Claims.USERNAME.name(), user);
        claims.put(Claims.APP.name(), applicationId);
        claims.put(Claims.DEVICE.name(), "W");
        claims.put(Claims.PROPERTIES.name(), ObjectMapperWrapper.getWriter().writeValueAsString(properties));
        claims.put(Claims.TOKEN_TYPE.name(), tokenType.name());
        return tokenManager.sign(claims);
    }


}
