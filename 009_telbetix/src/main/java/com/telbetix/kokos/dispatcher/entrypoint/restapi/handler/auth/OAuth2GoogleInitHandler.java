/*
 * Starts Google sign-in for an application. A GET with an application id in the URI is answered
 * with a 307 to the authorization URL that the Google OAuth2 service builds from the configured
 * "google" client id and a callback address on the request's own host. A wrong method, a missing
 * application id, missing configuration, or an exception while building the URL each become a
 * redirect to an error page rather than an error status. Validation and URL creation run inside
 * separate tracing spans.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.OAuth2GoogleService;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.net.URI;
import java.util.Optional;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for OAuth2 Google initialization. This handler initializes the
 * OAuth2 authorization code flow for Google authentication.
 * 
 */
public class OAuth2GoogleInitHandler extends Handler.Abstract {

	private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2GoogleInitHandler.class);
	private static final String OAUTH_GOOGLE_APP_NAME = "google";
	private static final String VALIDATION_SPAN_MSG = "Validating OAuth2 Google init request";
	private static final String EXECUTION_SPAN_MSG = "Initializing OAuth2 Google authorization request";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		// Read before the try so the catch block can still build the error page URL on the same
		// host.
		String hostname = HandlerUtils.extractHostname(request);

		try (TelbetixSpan initSpan = new TelbetixSpan()) {

			initSpan.startSpan(VALIDATION_SPAN_MSG);

			// Only handle GET requests
			if (!request.getMethod().equals(HttpMethod.GET.asString())) {
				LOGGER.error("Invalid HTTP method: {}. Only GET is allowed.", request.getMethod());
				Response.sendRedirect(request, response, callback,
						HandlerUtils.buildErrorPageUrl(hostname, null, "Method not allowed."));
				return true;
			}

			// Extract application ID with error handling
			String appId = HandlerUtils.extractApplicationIdFromURI(request);
			if (appId == null || appId.isEmpty()) {
				LOGGER.error("Application ID could not be determined from request URI");
				Response.sendRedirect(request, response, callback,
						HandlerUtils.buildErrorPageUrl(hostname, null, "Invalid application ID"));
				return true;
			}

			// Read OAuth app configuration
			Optional<OAuthApp> oauthConfig = HandlerUtils.readIdpOauthConfig(OAUTH_GOOGLE_APP_NAME);
			if (oauthConfig.isEmpty()) {
				LOGGER.error("Google OAuth app configuration not found");
				// From here on the application id is known and is passed to the error page; the
				// catch block passes null instead.
				Response.sendRedirect(request, response, callback,
						HandlerUtils.buildErrorPageUrl(hostname, appId, "OAuth configuration not found"));
				return true;
			}

			var clientId = oauthConfig.get().getClientId();
			OAuth2GoogleService oAuth2GoogleService = new OAuth2GoogleService();

			try (TelbetixSpan initRequestSpan = new TelbetixSpan()) {
				initRequestSpan.startSpan(EXECUTION_SPAN_MSG);

				URI authorizationUrl = oAuth2GoogleService.initializeAuth(appId, clientId,
						new URI("https://" + hostname + "/api/v2/authentication/oauth2/google/token"));

				response.setStatus(HttpStatus.TEMPORARY_REDIRECT_307);
				response.getHeaders().add(HttpHeader.LOCATION, authorizationUrl.toString());
				LOGGER.debug("Redirecting to Google OAuth2 authorization URL: {}", authorizationUrl);
				// Status and Location header are set by hand, so completing the callback sends the
				// redirect with no body.
				callback.succeeded();
			}
		} catch (Exception e) {
			LOGGER.error("Unexpected error in OAuth2 initialization", e);
			Response.sendRedirect(request, response, callback,
					HandlerUtils.buildErrorPageUrl(hostname, null, "Internal server error"));
		}

		return true;
	}

}
