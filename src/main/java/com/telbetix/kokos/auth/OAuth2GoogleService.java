/*
 * Runs the Google side of an OAuth2 authorization-code login. initializeAuth builds the Google
 * consent URL and records a one-time state with an expiry time. completeAuthFlow later consumes
 * that state, then chains three asynchronous steps: the authorization code is posted to the token
 * endpoint for an access token, that token fetches the user-info JSON whose verified email goes to
 * CustomAuthManager, and LoginService turns the result into a LoginResponse. The static stateStore
 * is shared by every instance in the JVM, so a state is found only if initializeAuth ran earlier
 * in the same process.
 */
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
 * Service class for handling Google OAuth2 authentication.
 *
 * <p>This service implements the OAuth2 Authorization Code flow for Google authentication,
 * letting users authenticate with their Google accounts.</p>
 *
 * <h2>Authentication Flow:</h2>
 * <ol>
 *   <li>Generate and store state for CSRF protection</li>
 *   <li>Exchange authorization code for access token</li>
 *   <li>Retrieve user information from Google</li>
 *   <li>Complete authentication with application-specific logic</li>
 * </ol>
 */
public class OAuth2GoogleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2GoogleService.class);

    /**
     * The three endpoint URLs are read from system properties once, when the class is initialized;
     * setting the properties after that has no effect.
     */
    private static final String GOOGLE_AUTH_URL = System.getProperty("kokos.google.authUrl", "https://accounts.google.com/o/oauth2/v2/auth");
    private static final String GOOGLE_TOKEN_URL = System.getProperty("kokos.google.tokenUrl", "https://oauth2.googleapis.com/token");
    private static final String GOOGLE_USERINFO_URL = System.getProperty("kokos.google.userinfoUrl", "https://www.googleapis.com/oauth2/v2/userinfo");
    /**
     * Length requested from RegexManager for the random middle part of the state string.
     */
    private static final int STATE_LENGTH = 43;
    /**
     * 5 * 60 * 1000 = 300000 ms, computed as an int and widened to long, which it fits easily.
     */
    private static final long STATE_EXPIRATION_MS = 5 * 60 * 1000; // 5 minutes
    private static final int TOKEN_REQUEST_TIMEOUT_SECONDS = 30;
    private static final String EMAIL_KEY = "email";
    private static final int DEFAULT_HTTP_CLIENT_TIMEOUT_SECONDS = 10;
    private static final String APP_ID_DELIMITER = ":";

    /**
     * Maps each full state string to its absolute expiry in epoch milliseconds. Entries leave
     * either when validateState consumes them or when cleanupExpiredStates runs during a later
     * initializeAuth call.
     */
    private static final Map<String, Long> stateStore = new ConcurrentHashMap<>();

    private final HttpClient httpClient;

    /**
     * Constructs an OAuth2GoogleService with default HTTP client configuration.
     */
    public OAuth2GoogleService() {
        // This only bounds connection setup; each request also sets its own 30-second timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(DEFAULT_HTTP_CLIENT_TIMEOUT_SECONDS))
                .build();
    }

    /**
     * Initializes OAuth2 authentication flow by generating authorization URL.
     */
    public URI initializeAuth(String appId, String clientId, String funQueryParam, URI redirectUri) {
        // Arguments are checked before anything is stored, so a rejected call leaves no entry in
        // stateStore.
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new IllegalArgumentException("Client ID cannot be null or empty");
        }
        if (redirectUri == null) {
            throw new IllegalArgumentException("Redirect URI cannot be null");
        }

        // Generate and store state for CSRF protection
        final String[] stateParts = new String[]{appId, RegexManager.generateRandomString(STATE_LENGTH), funQueryParam};
        // The state takes the form appId:random:funQueryParam; String.join writes a null appId or
        // funQueryParam as the text "null".
        String state = String.join(APP_ID_DELIMITER, stateParts);
        // Expiry is now + 300000 ms. Cleanup runs after this put, and the new entry survives it
        // because its expiry lies in the future.
        stateStore.put(state, System.currentTimeMillis() + STATE_EXPIRATION_MS);

        // Clean up expired states
        cleanupExpiredStates();

        try {
            // The whole redirect URI is percent-encoded, so any query string it carries becomes
            // part of a single redirect_uri value. URLEncoder writes spaces as '+'.
            String encodedRedirectUri = URLEncoder.encode(redirectUri.toString(), StandardCharsets.UTF_8);

            // URI.create throws IllegalArgumentException on invalid syntax, which the catch below
            // wraps. The scope value "openid%20email" is already encoded.
            return URI.create(GOOGLE_AUTH_URL +
                    "?client_id=" + clientId +
                    "&redirect_uri=" + encodedRedirectUri +
                    "&response_type=code" +
                    "&scope=openid%20email" +
                    "&prompt=select_account" +
                    "&state=" + state);
        } catch (Exception e) {
            LOGGER.error("Failed to create authorization URL", e);
            // The state stored above is not removed on this path; it stays until it expires and is
            // cleaned up.
            throw new Oauth2GoogleException("Failed to create authorization URL", e);
        }
    }

    /**
     * Validates the state parameter for CSRF protection.
     */
    private boolean validateState(String state) {
        // Null or blank states are rejected without touching the store.
        if (state == null || state.trim().isEmpty()) {
            return false;
        }

        // remove instead of get consumes the state even when it turns out to be expired or a later
        // step fails, so a replayed state always finds null.
        Long expirationTime = stateStore.remove(state); // One-time use
        if (expirationTime == null) {
            LOGGER.warn("Invalid state parameter: {}", state);
            return false;
        }

        // The comparison is strict, so a state is still accepted at exactly its expiry
        // millisecond.
        if (System.currentTimeMillis() > expirationTime) {
            LOGGER.warn("Expired state parameter: {}", state);
            return false;
        }

        return true;
    }

    /**
     * Completes the authentication flow by exchanging authorization code for tokens and user info.
     */
    public CompletableFuture<LoginResponse> completeAuthFlow(String code, String state, String clientId,
                                                             String clientSecret, URI redirectUri, String locale, App app, String appId,
                                                             KokosUser user) {
        // Step 1: Validate state for CSRF protection
        if (!validateState(state)) {
            // The failure is returned as a failed future rather than thrown, so callers see every
            // error through the future. In the chain below, each stage starts only after the
            // previous one completes normally, and any failure skips the remaining stages.
            return CompletableFuture.failedFuture(new Oauth2GoogleException("Invalid or expired state parameter"));
        }

        // Step 2: Exchange code for token and complete authentication
        return exchangeCodeForToken(code, clientId, clientSecret, redirectUri)
                .thenCompose(this::fetchGoogleUserInfo)
                .thenCompose(email -> completeAuthentication(email, locale, app, appId, user));
    }

    /**
     * Exchanges authorization code for access token.
     */
    private CompletableFuture<String> exchangeCodeForToken(String code, String clientId,
                                                           String clientSecret, URI redirectUri) {
        // The span closes as soon as this method returns, which happens right after the request is
        // dispatched. It therefore covers building and sending the request, not the HTTP round
        // trip.
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Exchanging authorization code for access token");
            // A blank code fails before any network call is made.
            if (code == null || code.trim().isEmpty()) {
                return CompletableFuture.failedFuture(new Oauth2GoogleException("Authorization code cannot be null or empty"));
            }

            try {
                // Every value is form-encoded. A null clientId or clientSecret makes
                // URLEncoder.encode throw NullPointerException, which the outer catch turns into a
                // failed future.
                final String requestBody = "grant_type=authorization_code" +
                        "&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8) +
                        "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) +
                        "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) +
                        "&redirect_uri=" + URLEncoder.encode(redirectUri.toString(), StandardCharsets.UTF_8);

                final HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(GOOGLE_TOKEN_URL))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("Accept", "application/json")
                        .timeout(Duration.ofSeconds(TOKEN_REQUEST_TIMEOUT_SECONDS))
                        .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                        .build();

                return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                        .thenApply(response -> {
                            // Only status 200 is accepted. An exception thrown inside thenApply
                            // completes the returned future exceptionally, wrapped in a
                            // CompletionException.
                            if (response.statusCode() != 200) {
                                LOGGER.error("Token exchange failed with status: {} Body: {}",
                                        response.statusCode(), response.body());
                                throw new Oauth2GoogleException("Token exchange failed: " + response.statusCode());
                            }

                            // The missing-token exception thrown here is caught by the catch below
                            // and rethrown as a parse failure, with it as the cause.
                            try {
                                final JsonNode jsonNode = ObjectMapperWrapper.getReader().readTree(response.body());
                                if (!jsonNode.has("access_token")) {
                                    throw new Oauth2GoogleException("Access token not found in response");
                                }
                                // asText returns the textual form of the node even when it is not
                                // a JSON string.
                                return jsonNode.get("access_token").asText();
                            } catch (Exception parseException) {
                                LOGGER.error("Failed to parse token response", parseException);
                                throw new Oauth2GoogleException("Failed to parse token response", parseException);
                            }
                        });
            } catch (Exception e) {
                // This catches only synchronous failures, such as URI.create rejecting a malformed
                // endpoint override; failures after dispatch arrive through the future.
                LOGGER.error("Failed to exchange code for token", e);
                return CompletableFuture.failedFuture(new Oauth2GoogleException("Failed to exchange code for token", e));
            }
        }
    }

    /**
     * Fetches user information from Google using access token.
     */
    private CompletableFuture<String> fetchGoogleUserInfo(String accessToken) {
        // As in exchangeCodeForToken, the span ends once the request is sent, not when the
        // response arrives.
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Fetching user info from Google");
            // Receives the access token produced by the previous stage of completeAuthFlow.
            if (accessToken == null || accessToken.trim().isEmpty()) {
                return CompletableFuture.failedFuture(new Oauth2GoogleException("Access token cannot be null or empty"));
            }

            try {
                final HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(GOOGLE_USERINFO_URL))
                        .header(HttpHeader.AUTHORIZATION.toString(), "Bearer " + accessToken)
                        .header(HttpHeader.ACCEPT.toString(), MimeTypes.Type.APPLICATION_JSON.asString())
                        .timeout(Duration.ofSeconds(TOKEN_REQUEST_TIMEOUT_SECONDS))
                        .GET()
                        .build();

                return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                        .thenApply(response -> {
                            if (response.statusCode() != 200) {
                                // Unlike the token step, the response body is not logged here.
                                LOGGER.error("User info retrieval failed with status: {}", response.statusCode());
                                throw new Oauth2GoogleException("Failed to retrieve user info: " + response.statusCode());
                            }

                            try {
                                final JsonNode jsonNode = ObjectMapperWrapper.getReader().readTree(response.body());
                                // path returns a missing node when verified_email is absent, and
                                // asBoolean(false) then yields false, so an absent flag counts as
                                // unverified and the email is rejected.
                                if (!jsonNode.has(EMAIL_KEY) || !jsonNode.path("verified_email").asBoolean(false)) {
                                    throw new Oauth2GoogleException("Verified email not found in user info response");
                                }
                                return jsonNode.get(EMAIL_KEY).asText();
                            } catch (Exception parseException) {
                                LOGGER.error("Failed to parse user info response", parseException);
                                throw new Oauth2GoogleException("Failed to parse user info response", parseException);
                            }
                        });
            } catch (Exception e) {
                LOGGER.error("Failed to retrieve user info", e);
                return CompletableFuture.failedFuture(new Oauth2GoogleException("Failed to retrieve user info", e));
            }
        }
    }

    /**
     * Completes authentication using custom authentication manager.
     */
    private CompletableFuture<LoginResponse> completeAuthentication(String email, String locale,
                                                                    App app, String appId,
                                                                    KokosUser user) {
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Completing authentication with custom auth manager");
            try {
                // Runs synchronously inside the thenCompose stage, so this work happens on
                // whichever thread completed the user-info future.
                final CustomAuthManager customAuthManager = new CustomAuthManager();
                final CustomOauthLoginResponse customLoginResponse = customAuthManager.loginOAuth2Google(
                        app,
                        email,
                        locale,
                        appId,
                        user
                );
                // Combines the application user, properties and variables from the custom login
                // result with the appId and app into the final response.
                final LoginResponse loginResponse = LoginService.createLoginResponse(
                        customLoginResponse.getApplicationUser(),
                        appId,
                        customLoginResponse.getProperties(),
                        app,
                        customLoginResponse.getVariables());

                // An already-completed future lets this result slot straight into the thenCompose
                // chain.
                return CompletableFuture.completedFuture(loginResponse);
            } catch (Exception e) {
                LOGGER.error("Failed to complete authentication", e);
                // Any failure in the custom login or in building the response is wrapped, so the
                // caller receives a single exception type.
                return CompletableFuture.failedFuture(new Oauth2GoogleException("Failed to complete authentication", e));
            }
        }
    }

    /**
     * Removes expired state parameters from storage.
     */
    private void cleanupExpiredStates() {
        // Removes entries whose expiry is strictly before now, which matches validateState keeping
        // a state valid at its exact expiry. This runs only from initializeAuth, so abandoned
        // states linger until the next authorization request.
        long currentTime = System.currentTimeMillis();
        stateStore.entrySet().removeIf(entry -> entry.getValue() < currentTime);
    }
}
