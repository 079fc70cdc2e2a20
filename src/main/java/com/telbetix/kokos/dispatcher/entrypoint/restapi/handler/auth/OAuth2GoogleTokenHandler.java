/*
 * Completes the Google OAuth2 sign-in after the provider redirects the browser back here. handle
 * validates the method and query parameters, takes the app id and a fun from the colon-separated
 * state, loads the "google" OAuth client settings and resolves the app, then starts the code
 * exchange in OAuth2GoogleService. On success, an asynchronous callback sets token headers and JWT
 * and session cookies, then redirects to the app page for the fun. Each failure along the way ends
 * in a redirect to the error page, so every path answers with a redirect and returns true.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.OAuth2GoogleService;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.CookieUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.net.URI;
import java.util.Optional;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for OAuth2 Google token process.
 * This handler is called by Google after user authentication.
 * It exchanges the authorization code for an authentication token.
 *
 * Endpoint: GET /api/v2/authentication/oauth2/google/token?code={code}&state={state}
 */
public class OAuth2GoogleTokenHandler extends Handler.Abstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2GoogleTokenHandler.class);
    /**
     * These are the query parameter names the provider sends back; error and error_description
     * arrive in place of code and state when sign-in is refused.
     */
    private static final String CODE = "code";
    private static final String STATE = "state";
    private static final String ERROR = "error";
    private static final String ERROR_DESCRIPTION = "error_description";
    private static final String OAUTH_GOOGLE_APP_NAME = "google";
    private static final String GET_METHOD = "GET";
    /**
     * The state is split on this delimiter: part 0 is the app id and part 2 is the fun.
     */
    private static final String STATE_DELIMITER = ":";

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // The hostname is taken before the try so that the catch block can still build an error
        // page URL for the same host.
        String hostname = HandlerUtils.extractHostname(request);

        try (TelbetixSpan validateTokenSpan = new TelbetixSpan()) {
            validateTokenSpan.startSpan("Validating OAuth2 Google token request");

            // Validate HTTP method
            if (!request.getMethod().equals(GET_METHOD)) {
                // Non-GET requests get a redirect to the error page rather than a 405 status.
                Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, null, "Method not allowed"));
                return true;
            }

            // Extract query parameters
            Fields queryParams = Request.extractQueryParameters(request);
            // The provider sends error instead of code when access is denied or the request is
            // rejected, so this case is checked first and a denied sign-in never reaches the
            // exchange.
            String error = queryParams.getValue(ERROR);

            // If error parameter is present (access denied, etc.)
            if (error != null) {
                String errorDescription = queryParams.getValue(ERROR_DESCRIPTION);
                LOGGER.error("OAuth2 error received: {} - {}", error, errorDescription);
                // The readable description is preferred; for example, error=access_denied with no
                // description shows access_denied.
                String errorMessage = (errorDescription != null) ? errorDescription : error;
                Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, null, errorMessage));
                return true;
            }

            String code = queryParams.getValue(CODE);
            String state = queryParams.getValue(STATE);

            // Validate required parameters
            if (code == null || code.isEmpty()) {
                LOGGER.error("Missing authorization code parameter");
                Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, null, "Missing authorization code parameter"));
                return true;
            }

            if (state == null || state.isEmpty()) {
                LOGGER.error("Missing state parameter");
                Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, null, "Missing state parameter"));
                return true;
            }

            // Extract appId from state
            String appId = extractAppIdFromState(state);
            // For example, state "a1:x:f1" gives app id "a1", while a state starting with ":"
            // yields an empty app id and ends here.
            if (appId == null || appId.isEmpty()) {
                LOGGER.error("Invalid state parameter: unable to extract appId");
                Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, null, "Invalid state parameter"));
                return true;
            }

            // Read OAuth configuration
            final Optional<OAuthApp> oauthConfig = HandlerUtils.readIdpOauthConfig(OAUTH_GOOGLE_APP_NAME);
            // From here on the app id is known, so error pages are built for that app instead of
            // with null.
            if (oauthConfig.isEmpty()) {
                LOGGER.error("Google OAuth app configuration not found");
                Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, appId, "OAuth configuration not found"));
                return true;
            }

            final OAuthApp config = oauthConfig.get();
            // The redirect URI is rebuilt from the request host and this endpoint's own path. The
            // OAuth2 code exchange requires the same redirect URI that was sent when the sign-in
            // started, so any other host or path is rejected by the provider.
            final URI redirectUri = new URI(
                "https://" + hostname + "/api/v2/authentication/oauth2/google/token");
            // This is null when the browser sends no Accept-Language header, and it is passed
            // through unchanged.
            final String locale = request.getHeaders().get(HttpHeader.ACCEPT_LANGUAGE);

            // Get app and user for executing flow
            final KokosUser user = new KokosUser();
            user.setApp(appId);
            // At this point the user carries only the app id, which is enough to resolve the app's
            // variables before any identity is known.
            final App app = KokosDispatcherConfiguration.resolveVariablesAndGetApp(appId, user);

            // The span closes once completeAuthFlow hands back its future; the callbacks below may
            // run later, after handle has already returned true.
            try (TelbetixSpan executionSpan = new TelbetixSpan()) {
                executionSpan.startSpan("Executing OAuth2 Google token exchange");

                // Complete authentication flow
                OAuth2GoogleService oAuth2GoogleService = new OAuth2GoogleService();
                // The full state string is passed along, not only the extracted app id.
                oAuth2GoogleService.completeAuthFlow(
                    code,
                    state,
                    config.getClientId(),
                    config.getClientSecret(),
                    redirectUri,
                    locale,
                    app,
                    appId,
                    user
                ).thenAccept(loginResponse -> {
                    try {
                        LOGGER.info("OAuth2 authentication successful");

                        // Set response headers and cookies
                        response.getHeaders().add(HttpHeader.CONTENT_TYPE, MimeTypes.Type.APPLICATION_JSON.asString());
                        // The tokens go out as response headers on the redirect itself, in
                        // addition to the JWT cookie.
                        response.getHeaders().add("X-Telbetix-Access-Token", loginResponse.getAccessToken());
                        response.getHeaders().add("X-Telbetix-Refresh-Token", loginResponse.getRefreshToken());

                        // Use CookieUtils to create JWT and session cookies
                        Response.addCookie(response, CookieUtils.createJWTCookie(appId, loginResponse.getAccessToken()));
                        Response.addCookie(response, CookieUtils.createSessionCookie(appId));

                        // Redirect to the application page
                        String successUrl = HandlerUtils.buildWjsPageUrl(hostname, appId, extractFunFromState(state), "");
                        Response.sendRedirect(request, response, callback, successUrl);

                    } catch (Exception e) {
                        // Failures while building the success response still end in a redirect, so
                        // the callback is completed on this path too.
                        LOGGER.error("Error writing success response", e);
                        Response.sendRedirect(request, response, callback,
                            HandlerUtils.buildErrorPageUrl(hostname, appId, "Failed to process response"));
                    }
                }).exceptionally(throwable -> {
                    // This runs when the exchange completes exceptionally; the user sees only a
                    // generic Unauthorized message while the cause goes to the log.
                    LOGGER.error("OAuth2 authentication failed", throwable);
                    Response.sendRedirect(request, response, callback,
                        HandlerUtils.buildErrorPageUrl(hostname, appId, "Unauthorized"));
                    return null;
                });
            }
            // Returning true at once marks the request as handled; the response is finished later
            // through the callback given to sendRedirect.
            return true;

        } catch (Exception e) {
            // This catches synchronous failures, such as an invalid URI built from the host or
            // errors while resolving the app; no app id is passed to the error page here.
            LOGGER.error("Unexpected error in OAuth2 token handler", e);
            Response.sendRedirect(request, response, callback,
                HandlerUtils.buildErrorPageUrl(hostname, null, "Internal server error"));
            return true;
        }
    }

    /**
     * Splits the state parameter and returns the specified part.
     *
     * @param state the state parameter, with parts separated by ":"
     * @param part the index of the part to extract (0=app, 2=fun)
     * @return the requested part
     */
    private static String splitStateAndGetPart(String state, int part) {
        // A limit of -1 keeps trailing empty parts, so "a1::" splits into three parts with an
        // empty fun rather than into one part.
        String[] parts = state.split(STATE_DELIMITER, -1);
        return parts.length > 0 ? parts[part] : null;
    }

    /**
     * Extracts the appId from the state parameter.
     *
     * @param state the state parameter, with parts separated by ":"
     * @return the appId
     */
    private static String extractAppIdFromState(String state) {
        return splitStateAndGetPart(state, 0);
    }

    /**
     * Extracts the fun from the state parameter for success redirect.
     *
     * @param state the state parameter, with parts separated by ":"
     * @return the fun
     */
    private static String extractFunFromState(String state) {
        return splitStateAndGetPart(state, 2);
    }

}
