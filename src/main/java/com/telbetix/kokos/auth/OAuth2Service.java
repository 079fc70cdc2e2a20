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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Service class for OAuth2 Authorization Code flow operations.
 *
 * <p>This service manages temporary codes, states, and client validation for OAuth2
 * authorization flows. It handles the generation of authorization codes, validation
 * of client credentials, and token generation.</p>
 *
 * <h2>Key Features:</h2>
 * <ul>
 *   <li>Temporary code and state management</li>
 *   <li>OAuth2 client validation</li>
 *   <li>JWT token generation for access and refresh tokens</li>
 *   <li>Standard OAuth2 parameter constants</li>
 * </ul>
 *
 * @see OAuth2TemporaryCode
 * @see TokenManager
 */
public class OAuth2Service {

    /** OAuth2 state parameter */
    public static final String STATE = "state";

    /** OAuth2 client identifier */
    public static final String CLIENT_ID = "clientId";

    /** OAuth2 client secret for authentication */
    public static final String CLIENT_SECRET = "clientSecret";

    /** OAuth2 authorization code */
    public static final String CODE = "code";

    /** Default redirect URI template for successful authentication */
    public static final String DEFAULT_REDIRECT_URI = "/app/%s/authentication/oauth2/authorize/successful";

    /**
     * Temporary storage for OAuth2 authorization codes.
     * Maps code strings to their associated data.
     */
    private static final Map<String, OAuth2TemporaryCode> temporaryCodes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Temporary storage for OAuth2 state parameters.
     * Maps state strings to their associated code identifiers.
     */
    private static final Map<String, String> temporaryStates = Collections.synchronizedMap(new HashMap<>());

    /**
     * Creates a client redirect URI with authorization code.
     *
     * <p>This method generates a temporary authorization code, stores it with the
     * associated user information, and appends it to the provided redirect URI.</p>
     *
     * @param redirectURI the base redirect URI
     * @param user        the username
     * @param app         the application identifier
     * @param state       the state parameter
     * @param clientId    the OAuth2 client identifier
     * @param properties  authentication properties
     * @return the complete redirect URI with authorization code
     * @throws URISyntaxException if the redirect URI is malformed
     */
    public static URI createClientRedirectURI(String redirectURI, String user, String app, String state,
                                              String clientId, Map<String, String> properties) throws URISyntaxException {
        // A random UUID serves as the authorization code. It is 36 characters, and its hyphens
        // need no escaping in a query.
        final String temporaryCode = UUID.randomUUID().toString();
        final OAuth2TemporaryCode code = new OAuth2TemporaryCode();
        code.setCode(temporaryCode);
        code.setUsername(user);
        code.setApp(app);
        code.setClientId(clientId);
        code.setProperties(properties);

        // The code is stored under itself and the state points to it. Neither entry expires; they
        // stay until clearCode and clearState are called. Reusing a state repoints it to the
        // newest code.
        temporaryCodes.put(temporaryCode, code);
        temporaryStates.put(state, temporaryCode);

        // URI.create throws IllegalArgumentException on a malformed address. Only the constructor
        // below throws URISyntaxException.
        URI uri = URI.create(redirectURI);
        String existingQuery = uri.getQuery();
        String newParams = String.format("code=%s", temporaryCode);
        // Any existing query is kept. A redirect with query "a=1" becomes "a=1&code=<uuid>", and
        // one without a query gets "code=<uuid>".
        String updatedQuery = (existingQuery != null && !existingQuery.isEmpty())
                ? existingQuery + "&" + newParams
                : newParams;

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
     * Validates an authorization code.
     *
     * @param code the code to validate
     * @return the associated temporary code data
     * @throws Exception if the code is not found
     */
    public static OAuth2TemporaryCode checkCode(String code) throws Exception {
        // Looking a code up does not consume it. Single use depends on the caller calling
        // clearCode.
        if (temporaryCodes.containsKey(code))
            return temporaryCodes.get(code);
        else
            throw new Exception("Unauthorized");
    }

    /**
     * Validates a state parameter.
     *
     * @param state the state to validate
     * @return the associated temporary code data if state is valid
     * @throws Exception if the state or its code is not found
     */
    public static OAuth2TemporaryCode checkState(String state) throws Exception {
        // A state is valid only while both it and the code it points to are stored. Clearing the
        // code alone also invalidates the state.
        if (temporaryStates.containsKey(state) && temporaryCodes.containsKey(temporaryStates.get(state)))
            return temporaryCodes.get(temporaryStates.get(state));
        else
            throw new Exception("Unauthorized");
    }

    /**
     * Removes an authorization code from temporary storage.
     *
     * @param code the code to remove
     */
    public static void clearCode(String code) {
        temporaryCodes.remove(code);
    }

    /**
     * Removes a state parameter from temporary storage.
     *
     * @param state the state to remove
     */
    public static void clearState(String state) {
        temporaryStates.remove(state);
    }

    /**
     * Retrieves the configured OAuth2 application by client ID.
     *
     * @param clientId the client identifier
     * @return optional containing the OAuth2 application if found
     */
    public static Optional<OAuthApp> getOAuthApp(String clientId) {
        // Configuration is read on every call. With several apps sharing a client ID, the first
        // listed wins.
        List<OAuthApp> oauthApps = KokosAuthConfiguration.getInstance().getOauthApps();

        return (oauthApps == null || oauthApps.isEmpty()) ? Optional.empty() :
                oauthApps.stream()
                        .filter(oauthApp -> oauthApp.getClientId().equals(clientId))
                        .findFirst();
    }

    /**
     * Validates client secret for an OAuth2 client.
     *
     * @param clientId     the client identifier
     * @param clientSecret the client secret
     * @return true if the client credentials are valid
     */
    public static boolean isClientSecretValid(String clientId, String clientSecret) {
        Optional<OAuthApp> app = OAuth2Service.getOAuthApp(clientId);
        // An unknown client ID is never valid, whatever secret is given.
        return app.isPresent() && app.get().getClientSecret().equals(clientSecret);
    }

    /**
     * Generates an OAuth2 access token.
     *
     * @param user             the username
     * @param applicationId    the application identifier
     * @param contextVariables additional context variables
     * @return JWT access token
     * @throws JsonProcessingException if token generation fails
     */
    public static String getAccessToken(String user, String applicationId, Map<String, String> contextVariables) throws JsonProcessingException {
        return signToken(user, applicationId, contextVariables, TokenTypes.ACCESS_TOKEN);
    }

    /**
     * Generates an OAuth2 refresh token.
     *
     * @param user             the username
     * @param applicationId    the application identifier
     * @param contextVariables additional context variables
     * @return JWT refresh token
     * @throws JsonProcessingException if token generation fails
     */
    public static String getRefreshToken(String user, String applicationId, Map<String, String> contextVariables) throws JsonProcessingException {
        return signToken(user, applicationId, contextVariables, TokenTypes.REFRESH_TOKEN);
    }

    /**
     * Signs a JWT token with the specified parameters.
     *
     * <p>This method creates a token with standard claims including session ID,
     * username, application, device type, and custom properties.</p>
     *
     * @param user          the username
     * @param applicationId the application identifier
     * @param properties    additional properties
     * @param tokenType     the type of token to generate
     * @return signed JWT token
     * @throws JsonProcessingException if serialization fails
     */
    private static String signToken(String user, String applicationId, Map<String, String> properties,
                                   TokenTypes tokenType) throws JsonProcessingException {
        TokenManager tokenManager = new TokenManager();
        // Every call makes a new session ID. An access token and a refresh token from separate
        // calls therefore carry different SESSION_ID claims.
        String sessionId = tokenManager.createSessionId();
        Map<String, String> contextVariables = new HashMap<>();
        contextVariables.put(Claims.SESSION_ID.name(), sessionId);
        contextVariables.put(Claims.USERNAME.name(), user);
        contextVariables.put(Claims.APP.name(), applicationId);
        contextVariables.put(Claims.DEVICE.name(), "W");
        // The properties map becomes a JSON string inside the claims. A null map is written as
        // "null".
        contextVariables.put(Claims.PROPERTIES.name(), ObjectMapperWrapper.getWriter().writeValueAsString(properties));
        contextVariables.put(Claims.TOKEN_TYPE.name(), tokenType.name());
        return tokenManager.sign(contextVariables);
    }
}
