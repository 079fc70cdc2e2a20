/*
 * Relays a GET to the OIDC discovery URL from the auth configuration and copies the upstream
 * status, Content-Type and body back to the client. Each request builds and closes its own
 * HttpClient and waits for the reply. Non-GET methods get 405, an unset or blank URL 404, and any
 * exception 500.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OpenIDConnectDiscoveryDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class OpenIdConnectDiscoveryHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        // Only GET is served; other methods end at once with an empty 405.
        if (!request.getMethod().equals("GET")) {
            response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
            callback.succeeded();
            return true;
        }

        try {
            // Recupero la URL del documento di discovery dalla configurazione
            OpenIDConnectDiscoveryDTO oidcDiscovery =
                    KokosAuthConfiguration.getInstance().getOidcDiscovery();
            // A missing discovery object is handled like an unset URL, so both reach the 404
            // branch.
            String discoveryUrl = oidcDiscovery != null
                    ? oidcDiscovery.getOpenIdConnectDiscoveryUrl()
                    : null;

            if (discoveryUrl == null || discoveryUrl.isBlank()) {
                ApiErrorHandler.notFound(response, callback, "OIDC discovery endpoint not configured");
                return true;
            }

            String acceptHeader = request.getHeaders().get(HttpHeader.ACCEPT);
            HttpRequest.Builder discoveryRequestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(discoveryUrl))
                    .GET();

            // The client's Accept header is forwarded only when non-blank; no other client headers
            // reach the provider.
            if (acceptHeader != null && !acceptHeader.isBlank()) {
                discoveryRequestBuilder.header(HttpHeader.ACCEPT.asString(), acceptHeader);
            }

            // Chiamata alla URL remota
            try (HttpClient client = HttpClient.newHttpClient()) {
                HttpResponse<String> discoveryResponse = client.send(
                        discoveryRequestBuilder.build(),
                        HttpResponse.BodyHandlers.ofString()
                );

                // The upstream status passes through unchanged, so a provider 4xx or 5xx reaches
                // the client as is.
                response.setStatus(discoveryResponse.statusCode());
                discoveryResponse.headers()
                        .firstValue(HttpHeader.CONTENT_TYPE.asString())
                        .ifPresent(value -> response.getHeaders().put(HttpHeader.CONTENT_TYPE, value));
                // Writing with last set to true ends the response and completes the callback; the
                // body is re-encoded as UTF-8.
                response.write(true, ByteBuffer.wrap(discoveryResponse.body().getBytes(StandardCharsets.UTF_8)), callback);
            }
        } catch (Exception e) {
            // Covers a malformed URL from URI.create and I/O failures of the blocking send.
            ApiErrorHandler.internalServerError(response, callback, e);
        }

        return true;
    }

}
