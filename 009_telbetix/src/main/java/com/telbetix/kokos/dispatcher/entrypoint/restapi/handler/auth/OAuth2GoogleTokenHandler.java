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
 * Handler for Google OAuth2 callback (/api/{version}/authentication/oauth2/google/token).
 * 
 * This handler receives the authorization code from Google after user authenticates.
 * The state parameter contains "appId:nonce".
 * 
 * Uses OAuth2GoogleService to complete the authentication flow and handles all outcomes:
 * - Success: Returns tokens in headers and redirects to WJS
 * - Error: Redirects to error page
 */
public class OAuth2GoogleTokenHandler extends Handler.Abstract {

	private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2GoogleTokenHandler.class);
	
	// OAuth2 callback parameters
	private static final String CODE = "code";
	private static final String STATE = "state";
	private static final String ERROR = "error";
	private static final String ERROR_DESCRIPTION = "error_description";
	
	// OAuth2 configuration
	private static final String OAUTH_GOOGLE_APP_NAME = "google";
	
	// HTTP methods
	private static final String GET_METHOD = "GET";
	
	// State format separator
	private static final String STATE_DELIMITER = ":";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		
		// Extract hostname once for all redirects
		String hostname = HandlerUtils.extractHostname(request);
		
		// Every path below returns true, so the request always counts as handled. Failures become
		// a redirect to the error page, never a bare status code.
		try (TelbetixSpan validateTokenSpan = new TelbetixSpan()) {
			validateTokenSpan.startSpan("Validating OAuth2 Google token request");
			
			// Validate HTTP method
			if (!request.getMethod().equals(GET_METHOD)) {
				// A wrong method is also answered with a redirect to the error page, not with 405.
				Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Method not allowed"));
				return true;
			}

			// Extract query parameters
			Fields queryParams = Request.extractQueryParameters(request);
				
			// Check for OAuth2 error
			String error = queryParams.getValue(ERROR);
			// An error sent back by the provider wins over any code or state in the same query.
			// The description is shown when present, otherwise the error code itself.
			if (error != null) {
				String errorDescription = queryParams.getValue(ERROR_DESCRIPTION);
				LOGGER.error("OAuth2 error received: {} - {}", error, errorDescription);
				String errorMessage = errorDescription != null ? errorDescription : error;
				Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, errorMessage));
				return true;
			}
			
			// Extract required parameters
			String code = queryParams.getValue(CODE);
			String state = queryParams.getValue(STATE);
			
			// Validate required parameters
			if (code == null || code.isEmpty()) {
				LOGGER.error("Missing authorization code parameter");
				Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Missing authorization code parameter"));
				return true;
			}
			
			if (state == null || state.isEmpty()) {
				LOGGER.error("Missing state parameter");
				Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Missing state parameter"));
				return true;
			}
			
			// Extract appId from state parameter (format: "appId:nonce")
			String appId = extractAppIdFromState(state);
			// Examples: "app1:n1" gives "app1", and "app1" with no delimiter gives "app1". ":n1"
			// gives "" and ":" gives null, since split drops trailing empty parts; both are
			// rejected here.
			if (appId == null || appId.isEmpty()) {
				LOGGER.error("Invalid state parameter: unable to extract appId");
				Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Invalid state parameter"));
				return true;
			}
			
			// Retrieve Google OAuth app configuration
			Optional<OAuthApp> oauthConfig = HandlerUtils.readIdpOauthConfig(OAUTH_GOOGLE_APP_NAME);
			if (oauthConfig.isEmpty()) {
				LOGGER.error("Google OAuth app configuration not found");
				// From this point the appId is known, so error pages are built with it.
				Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, appId, "OAuth configuration not found"));
				return true;
			}
			
			OAuthApp config = oauthConfig.get();
			
			// Construct redirect URI
			URI redirectUri = new URI("https://" + hostname + "/api/v2/authentication/oauth2/google/token");
			
			// Extract locale from request
			String locale = request.getHeaders().get(HttpHeader.ACCEPT_LANGUAGE);
			
			// Create minimal user and app for OAuth flow
			KokosUser user = new KokosUser();
			// The appId is set on the user before resolving variables so that resolution works for
			// this app.
			user.setApp(appId);
			App app = KokosDispatcherConfiguration.resolveVariablesAndGetApp(appId, user);
			
			// completeAuthFlow returns a future and handle returns before it completes. The
			// callback is completed only by the sendRedirect calls inside thenAccept or
			// exceptionally. This span closes when the block exits, not when the exchange
			// finishes.
			try (TelbetixSpan executionSpan = new TelbetixSpan()) {
				executionSpan.startSpan("Executing OAuth2 Google token exchange");
				
				// Use OAuth2GoogleService to complete the authentication flow
				OAuth2GoogleService oAuth2GoogleService = new OAuth2GoogleService();
				
				// Process OAuth asynchronously and handle the result
				oAuth2GoogleService.completeAuthFlow(code, state, config.getClientId(), config.getClientSecret(),
						redirectUri, locale, app, appId, user)
					.thenAccept(loginResponse -> {
						// Success: set headers, cookies, and redirect to WJS
						try {
							LOGGER.info("OAuth2 authentication successful");
							// Headers and cookies must be added before sendRedirect so they are
							// sent with the redirect response.
							response.getHeaders().add(HttpHeader.CONTENT_TYPE,
									MimeTypes.Type.APPLICATION_JSON.asString());
							response.getHeaders().add("X-Telbetix-Access-Token", loginResponse.getAccessToken());
							response.getHeaders().add("X-Telbetix-Refresh-Token", loginResponse.getRefreshToken());
							
							// Set JWT cookie
							Response.addCookie(response, CookieUtils.createJWTCookie(appId, loginResponse.getAccessToken()));
							
							// Set session cookie
							Response.addCookie(response, CookieUtils.createSessionCookie(appId, true));
							
							// Build success redirect URL
							String successUrl = HandlerUtils.buildWjsPageUrl(hostname, appId);
							
							// Redirect to WJS
							Response.sendRedirect(request, response, callback, successUrl);
							
						} catch (Exception e) {
							LOGGER.error("Error writing success response", e);
							// If building the success response throws, the user still gets a
							// redirect, to the error page.
							Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, appId, "Failed to process response"));
						}
					})
					.exceptionally(throwable -> {
						LOGGER.error("OAuth2 authentication failed", throwable);
						// Any failure of the exchange is shown to the user as "Unauthorized",
						// whatever the cause.
						Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, appId, "Unauthorized"));
						return null;
					});
			}
			
			return true;
			
		} catch (Exception e) {
			LOGGER.error("Unexpected error in OAuth2 token handler", e);
			Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Internal server error"));
			return true;
		}
	}

	/**
	 * Extracts appId from state parameter.
	 * State format: "appId:nonce"
	 * 
	 * @param state the state parameter from OAuth2 callback
	 * @return the extracted appId, or null if format is invalid
	 */
	private static String extractAppIdFromState(String state) {
		// "a:b:c" splits to ["a","b","c"] and only the first part is kept.
		String[] parts = state.split(STATE_DELIMITER);
		return parts.length > 0 ? parts[0] : null;
	}

}
