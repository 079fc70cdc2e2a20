package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.oauth;

import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * The OAuth 2.0 protected resource metadata (RFC 9728) of the v3 API: a refused call tells the
 * client, in its WWW-Authenticate header, the well-known address of that metadata on the host it
 * called.
 */
public class OAuthProtectedResourceMetadata {

    /**
     * Clients fetch the RFC 9728 metadata from this fixed path on the host they called, so the
     * path must match the route that serves it.
     */
    public static final String WELL_KNOWN_PATH = "/.well-known/oauth-protected-resource";

    public static void addWwwAuthenticate(Request request, Response response) {
        String resourceMetadata = request.getHttpURI().getScheme() + "://" + HandlerUtils.extractHostname(request) + WELL_KNOWN_PATH;
        // put replaces any WWW-Authenticate value already set on the response.
        response.getHeaders().put(HttpHeader.WWW_AUTHENTICATE, "Bearer resource_metadata=\"" + resourceMetadata + "\"");
    }
}
