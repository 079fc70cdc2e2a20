/*
 * Begins Google sign-in for an application by redirecting the browser to Google's authorization
 * URL. It accepts only GET, requires an application id in the URI and requires the Google entry of
 * the identity provider OAuth configuration. It then asks the Google OAuth2 service for an
 * authorization URI that carries the app id, the client id, the optional fun parameter and a
 * callback to this host's token endpoint. Every failure, including an unexpected exception, is
 * answered with a redirect to the error page rather than an HTTP error status, and validation and
 * URL creation run inside nested trace spans.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.OAuth2GoogleService;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for OAuth2 Google authentication initialization.
 */
public class OAuth2GoogleInitHandler extends Handler.Abstract {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2GoogleInitHandler.class);
    private static final String OAUTH_GOOGLE_APP_NAME = "google";
    private static final String VALIDATION_SPAN_MSG = "Validating OAuth2 Google init request";
    private static final String EXECUTION_SPAN_MSG = "Initializing OAuth2 Google authorization request";

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String hostname = HandlerUtils.extractHostname(request);
        Fields queryParams = Request.extractQueryParameters(request);

        try (TelbetixSpan initSpan = new TelbetixSpan()) {
            initSpan.startSpan(VALIDATION_SPAN_MSG);

            // The method check runs inside the span, so rejected requests are traced too; the
            // error page gets a null app id because the application has not been read yet.
            if (!request.getMethod().equals(HttpMethod.GET.toString())) {
                LOGGER.error("Invalid HTTP method: {}. Only GET is allowed.", request.getMethod());
                Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Method not allowed."));
                return true;
            }

            String appId = HandlerUtils.extractApplicationIdFromURI(request);
            if (appId == null || appId.isEmpty()) {
                LOGGER.error("Application ID could not be determined from request URI");
                Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, null, "Invalid application ID"));
                return true;
            }

            // Looks up the identity provider settings under the name "google"; the client id sent
            // to Google comes from this entry.
            Optional<OAuthApp> oauthConfig = HandlerUtils.readIdpOauthConfig(OAUTH_GOOGLE_APP_NAME);

            if (oauthConfig.isEmpty()) {
                LOGGER.error("Google OAuth app configuration not found");
                Response.sendRedirect(request, response, callback,
                        HandlerUtils.buildErrorPageUrl(hostname, appId, "OAuth configuration not found"));
                return true;
            }

            String clientId = oauthConfig.get().getClientId();
            OAuth2GoogleService oAuth2GoogleService = new OAuth2GoogleService();

            try (TelbetixSpan initRequestSpan = new TelbetixSpan()) {
                initRequestSpan.startSpan(EXECUTION_SPAN_MSG);

                // A missing fun parameter is passed as an empty string; the callback is https on
                // the request's host, and a host that makes the URI syntax invalid throws here and
                // lands in the catch.
                URI authorizationUrl = oAuth2GoogleService.initializeAuth(
                        appId,
                        clientId,
                        Objects.requireNonNullElse(queryParams.getValue("fun"), ""),
                        new URI("https://" + hostname + "/api/v2/authentication/oauth2/google/token"));

                // The redirect is set by hand with a 307 status and a Location header, then the
                // callback is completed, since no body is written.
                response.setStatus(HttpStatus.TEMPORARY_REDIRECT_307);
                response.getHeaders().add(HttpHeader.LOCATION, authorizationUrl.toString());

                LOGGER.debug("Redirecting to Google OAuth2 authorization URL: {}", authorizationUrl);
                callback.succeeded();
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error in OAuth2 initialization", e);
            Response.sendRedirect(request, response, callback,
                    HandlerUtils.buildErrorPageUrl(hostname, null, "Internal server error"));
            return true;
        }
        return true;
    }
}
