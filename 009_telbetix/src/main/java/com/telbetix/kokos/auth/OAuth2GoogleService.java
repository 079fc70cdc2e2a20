package com.telbetix.kokos.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.auth.exception.Oauth2GoogleException;
import com.telbetix.kokos.auth.model.CustomOauthLoginResponse;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class handling Google OAuth2 authentication flow.
 * Implements the OAuth 2.0 Authorization Code flow.
 *
 * Security considerations:
 * - Implements CSRF protection through state parameter
 * - Uses HTTPS for all communications with Google
 * - Includes error handling and logging
 *
 * Configuration:
 *    - Client ID and Client Secret of the Google OAuth client
 *    - Redirect URI must match exactly what's configured for the client
 *    - The requested scopes are openid and email
 *
 * Implementation details:
 * - State parameters are single-use and expire after 5 minutes
 */

public class OAuth2GoogleService {
    // Logger for service operations and errors
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2GoogleService.class);

    // Google OAuth2 endpoints
    private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String GOOGLE_USERINFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo";

    // Security-related constants
    private static final int STATE_LENGTH = 43;
    /**
     * 5 * 60 * 1000 = 300000 ms. The stored value is an absolute deadline, the current time plus
     * this.
     */
    private static final long STATE_EXPIRATION_MS = 300000; // 5 minutes
    // Timeout for requests to Google
    private static final int TOKEN_REQUEST_TIMEOUT_SECONDS = 30;

    private static final String EMAIL_KEY = "email";

    private static final int DEFAULT_HTTP_CLIENT_TIMEOUT_SECONDS= 10;
    /**
     * Combined states look like "<appId>:<43 random chars>". For example, appId "a1" gives "a1:"
     * followed by the random part.
     */
    private static final String APP_ID_DELIMITER= ":";

    // Thread-safe storage for OAuth state parameters
    private static final Map<String, Long> stateStore = new ConcurrentHashMap<>();
    /**
     * This sets only the connect timeout. Each request also sets its own 30 second overall
     * timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(DEFAULT_HTTP_CLIENT_TIMEOUT_SECONDS))
            .build();

    /**
     * Initializes the Google OAuth2 authorization flow.
     * Implements the first step of the Authorization Code flow.
     *
     * @param appId     The application id, stored in the state to identify the app during the callback
     * @param clientId  The OAuth client ID
     * @param redirectUri The callback URI registered for the client
     * @return URL to redirect the user to for Google authentication
     * @throws IllegalArgumentException if clientId is null/empty or redirectUri is null
     * @throws Oauth2GoogleException if the authorization URL cannot be created
     */
    public URI initializeAuth(String appId, String clientId, URI redirectUri) {
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new IllegalArgumentException("Client ID cannot be null or empty");
        }
        if (redirectUri == null) {
            throw new IllegalArgumentException("Redirect URI cannot be null");
        }

        // Generate state parameter for CSRF protection
        // The state will contain the appId to identify the app during the callback.
        // It will use the delimiter specified in APP_ID_DELIMITER
        String combinedState = appId + APP_ID_DELIMITER + RegexManager.generateRandomString(STATE_LENGTH);

        // Store state with expiration for validation
        stateStore.put(combinedState, System.currentTimeMillis() + STATE_EXPIRATION_MS);

        // Clean up expired states
        cleanupExpiredStates();

        // Construct authorization URL with required parameters
        try {
            // The redirect URI is encoded as one value so its own '?', '&' and '=' don't split the
            // outer query.
            String encodedRedirectUri = URLEncoder.encode(redirectUri.toString(), StandardCharsets.UTF_8);

            // The scope is already percent-encoded, and only the redirect URI is encoded here. The
            // state is appended as built.
            String authUrl = GOOGLE_AUTH_URL +
                    "?client_id=" + clientId +
                    "&redirect_uri=" + encodedRedirectUri +
                    "&response_type=code" +
                    "&scope=openid%20email" +
                    "&prompt=select_account" +
                    "&state=" + combinedState;

            // URI.create throws IllegalArgumentException on malformed text, and the catch below
            // wraps it.
            return URI.create(authUrl);
        } catch (Exception e) {
            LOGGER.error("Failed to create authorization URL", e);
            throw new Oauth2GoogleException("Failed to create authorization URL", e);
        }
    }

    /**
     * Validates the OAuth state parameter to prevent CSRF attacks.
     *
     * @param state The state parameter received in the callback
     * @return true if state is valid, false otherwise
     */
    private boolean validateState(String state) {
        // Blank states are rejected before the store is touched, so they consume no entry.
        if (state == null || state.trim().isEmpty()) {
            return false;
        }

        // Get and remove the state from storage (one-time use)
        Long expirationTime = stateStore.remove(state);
        // A null here covers a state that was never issued, was already used, or was purged by
        // cleanupExpiredStates. The remove above makes each state single-use, so a replayed
        // callback always lands here.
        if (expirationTime == null) {
            LOGGER.warn("Invalid state parameter: {}", state);
            return false;
        }

        // Check if state has expired
        if (System.currentTimeMillis() > expirationTime) {
            // The entry has already been removed, so an expired state cannot be retried.
            LOGGER.warn("Expired state parameter: {}", state);
            return false;
        }

        // A state is still accepted at exactly its deadline, because the check above uses a strict
        // greater-than.
        return true;
    }

    /**
     * Completes the OAuth2 authentication flow by exchanging the authorization code
     * for tokens and retrieving user information (second step of the Authorization Code flow).
     *
     * @param code        The authorization code received from Google
     * @param state       The state parameter received from initialization
     * @param clientId    The OAuth client ID
     * @param clientSecret The OAuth client secret
     * @param redirectUri The callback URI used in initial request
     * @return CompletableFuture containing the login response with tokens; it completes exceptionally
     *         with an Oauth2GoogleException if validation, token exchange or authentication fails
     */
    public CompletableFuture<LoginResponse> completeAuthFlow(String code, String state,
                                                             String clientId, String clientSecret, URI redirectUri, String locale, App app, String appId, KokosUser user) {
        // Validate state to prevent CSRF attacks
        if (!validateState(state)) {
            // The failure is returned as a failed future rather than thrown, so callers handle
            // every error the same way. Google is never contacted for a rejected state.
            return CompletableFuture.failedFuture(new Oauth2GoogleException("Invalid or expired state parameter"));
        }

        // Exchange code for tokens
        return exchangeCodeForToken(code, clientId, clientSecret, redirectUri)
                .thenCompose(this::fetchGoogleUserInfo)
                .thenCompose(email -> completeAuthentication(email, locale, app, appId, user));
    }

    /**
     * Exchanges the authorization code for access tokens.
     * Implements the token exchange step of the Authorization Code flow.
     *
     * @param code        Authorization code from initial callback
     * @param clientId    OAuth client ID
     * @param clientSecret OAuth client secret
     * @param redirectUri Callback URI
     * @return CompletableFuture containing the access token; it completes exceptionally
     *         with an Oauth2GoogleException if token exchange fails
     */
    private CompletableFuture<String> exchangeCodeForToken(String code, String clientId,
                                                           String clientSecret, URI redirectUri) {
        // The span closes as soon as this method returns the future, so it covers building and
        // sending the request but not Google's reply.
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Exchanging authorization code for access token");

            // Input validation
            if (code == null || code.trim().isEmpty()) {
                // A missing code fails before any request is sent to Google.
                return CompletableFuture.failedFuture(
                        new Oauth2GoogleException("Authorization code cannot be null or empty")
                );
            }

            // This catches failures raised while building or dispatching, such as
            // URLEncoder.encode rejecting a null clientId or clientSecret.
            try {
                // Construct token request parameters
                String body = "grant_type=authorization_code" +
                        "&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8) +
                        "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) +
                        "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) +
                        "&redirect_uri=" + URLEncoder.encode(redirectUri.toString(), StandardCharsets.UTF_8);

                // Create POST request to Google's token endpoint
                HttpRequest tokenRequest = HttpRequest.newBuilder()
                        .uri(URI.create(GOOGLE_TOKEN_URL))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("Accept", "application/json")
                        .timeout(Duration.ofSeconds(TOKEN_REQUEST_TIMEOUT_SECONDS))
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();

                // Send async request with error handling
                return httpClient.sendAsync(tokenRequest, HttpResponse.BodyHandlers.ofString())
                        .thenApply(response -> {
                            // Only 200 counts as success. Any other status, including other 2xx
                            // codes, fails the exchange.
                            if (response.statusCode() == 200) {
                                try {
                                    JsonNode responseBody = ObjectMapperWrapper.getReader().readTree(response.body());
                                    if (responseBody.has("access_token")) {
                                        return responseBody.get("access_token").asText();
                                    }
                                    // This exception is caught by the catch just below and wrapped
                                    // again, so callers see "Failed to parse token response" with
                                    // this as the cause.
                                    throw new Oauth2GoogleException("Access token not found in response");
                                } catch (Exception e) {
                                    LOGGER.error("Failed to parse token response", e);
                                    throw new Oauth2GoogleException("Failed to parse token response", e);
                                }
                            } else {
                                LOGGER.error("Token exchange failed with status: {} Body: {}",
                                        response.statusCode(), response.body());
                                // Throwing inside thenApply fails the returned future, and later
                                // stages see the exception wrapped in a CompletionException.
                                throw new Oauth2GoogleException(
                                        "Token exchange failed: " + response.statusCode()
                                );
                            }
                        });
            } catch (Exception e) {
                LOGGER.error("Failed to exchange code for token", e);
                return CompletableFuture.failedFuture(
                        new Oauth2GoogleException("Failed to exchange code for token", e)
                );
            }
        }
    }

    /**
     * Retrieves the user's email from Google's userinfo endpoint.
     * Implements the user info retrieval step of the Authorization Code flow.
     *
     * @param accessToken The access token from token exchange
     * @return CompletableFuture containing the user's email; it completes exceptionally
     *         with an Oauth2GoogleException if user info retrieval fails
     */
    private CompletableFuture<String> fetchGoogleUserInfo(String accessToken) {
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Fetching user info from Google");

            // Input validation
            if (accessToken == null || accessToken.trim().isEmpty()) {
                return CompletableFuture.failedFuture(
                        new Oauth2GoogleException("Access token cannot be null or empty")
                );
            }

            try {
                // Create GET request to Google's userinfo endpoint
                HttpRequest userInfoRequest = HttpRequest.newBuilder()
                        .uri(URI.create(GOOGLE_USERINFO_URL))
                        .header(HttpHeader.AUTHORIZATION.toString(), "Bearer " + accessToken)
                        .header(HttpHeader.ACCEPT.toString(), MimeTypes.Type.APPLICATION_JSON.asString())
                        .timeout(Duration.ofSeconds(TOKEN_REQUEST_TIMEOUT_SECONDS))
                        .GET()
                        .build();

                // Send async request with error handling
                return httpClient.sendAsync(userInfoRequest, HttpResponse.BodyHandlers.ofString())
                        .thenApply(response -> {
                            if (response.statusCode() == 200) {
                                try {
                                    JsonNode userInfo = ObjectMapperWrapper.getReader().readTree(response.body());
                                    // Both the email field and a true verified_email are required.
                                    // A missing verified_email counts as false.
                                    if (userInfo.has(EMAIL_KEY) && userInfo.path("verified_email").asBoolean(false)) {
                                        return userInfo.get(EMAIL_KEY).asText();
                                    }
                                    throw new Oauth2GoogleException("Verified email not found in user info response");
                                } catch (Exception e) {
                                    LOGGER.error("Failed to parse user info response", e);
                                    throw new Oauth2GoogleException("Failed to parse user info response", e);
                                }
                            } else {
                                // Unlike the token exchange, only the status is logged here, not
                                // the body.
                                LOGGER.error("User info retrieval failed with status: {}",
                                        response.statusCode());
                                throw new Oauth2GoogleException(
                                        "Failed to retrieve user info: " + response.statusCode()
                                );
                            }
                        });
            } catch (Exception e) {
                LOGGER.error("Failed to retrieve user info", e);
                return CompletableFuture.failedFuture(
                        new Oauth2GoogleException("Failed to retrieve user info", e)
                );
            }
        }
    }

    /**
     * Completes the authentication by creating the login response.
     * Final step of the OAuth2 flow.
     *
     * @param email Email from Google user info
     * @return CompletableFuture containing the LoginResponse with authentication tokens; it completes
     *         exceptionally with an Oauth2GoogleException if authentication completion fails
     */
    private CompletableFuture<LoginResponse> completeAuthentication(String email, String locale, App app, String appId, KokosUser user) {
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Completing authentication with custom auth manager");
            try {
                    // This runs synchronously inside thenCompose, on the thread that completed the
                    // user-info stage. A new manager is created for every login.
                    CustomAuthManager customAuthManager = new CustomAuthManager();
                    CustomOauthLoginResponse customLoginResponse = customAuthManager.loginOAuth2Google(app, email, locale, appId, user);
                    LoginResponse loginResponse = LoginService.createLoginResponse(customLoginResponse.getApplicationUser(), appId, customLoginResponse.getProperties(), app, customLoginResponse.getVariables());
                    return CompletableFuture.completedFuture(loginResponse);
            } catch (Exception e) {
                LOGGER.error("Failed to complete authentication", e);
                return CompletableFuture.failedFuture(
                        new Oauth2GoogleException("Failed to complete authentication", e)
                );
            }
        }
    }
    // Helper methods for security and maintenance

    private void cleanupExpiredStates() {
        // One timestamp is used for the whole sweep.
        long currentTime = System.currentTimeMillis();
        // The strict less-than keeps an entry whose deadline equals the current time, matching
        // validateState. Expired states are only swept when initializeAuth runs.
        stateStore.entrySet().removeIf(entry -> entry.getValue() < currentTime);
    }
}
