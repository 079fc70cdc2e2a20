/*
 * Relays a POST to the configured OIDC token endpoint and returns the provider's status,
 * Content-Type and body unchanged. The whole client body is read into memory before a per-request
 * HttpClient sends it and blocks for the reply. Non-POST methods get 405, an unset endpoint 404,
 * and any exception 500.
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
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Proxy per il token endpoint OIDC.
 * <p>
 * Legge il {@code token_endpoint} remoto dalla configurazione OIDC, inoltra il body
 * della request e gli header {@code Content-Type} e {@code Authorization}, e restituisce
 * al client la response ottenuta dal provider.
 * </p>
 */
public class OpenIdConnectTokenHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        // Only POST is accepted; anything else ends with an empty 405 and no upstream call.
        if (!request.getMethod().equals("POST")) {
            response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
            callback.succeeded();
            return true;
        }

        try {
            OpenIDConnectDiscoveryDTO oidcDiscovery =
                    KokosAuthConfiguration.getInstance().getOidcDiscovery();

            // The null checks run first so isBlank is never called on a null endpoint; a missing
            // discovery object also yields 404.
            if (oidcDiscovery == null || oidcDiscovery.getTokenEndpoint() == null || oidcDiscovery.getTokenEndpoint().isBlank()) {
                ApiErrorHandler.notFound(response, callback, "OIDC token endpoint not configured");
                return true;
            }

            // Blocks until the full request body is read; it is decoded as UTF-8 and resent
            // through BodyPublishers.ofString, which encodes it as UTF-8 again.
            String requestBody = Content.Source.asString(request, StandardCharsets.UTF_8);
            String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
            String authorizationHeader = request.getHeaders().get(HttpHeader.AUTHORIZATION);

            HttpRequest.Builder tokenRequestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(oidcDiscovery.getTokenEndpoint()))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody));

            // Headers are copied only when non-blank; all other client headers are dropped.
            if (contentType != null && !contentType.isBlank()) {
                tokenRequestBuilder.header(HttpHeader.CONTENT_TYPE.asString(), contentType);
            }
            if (authorizationHeader != null && !authorizationHeader.isBlank()) {
                tokenRequestBuilder.header(HttpHeader.AUTHORIZATION.asString(), authorizationHeader);
            }

            // Richiesta effettiva valori token
            try (HttpClient client = HttpClient.newHttpClient()) {
                HttpResponse<String> tokenResponse = client.send(
                        tokenRequestBuilder.build(),
                        HttpResponse.BodyHandlers.ofString()
                );

                // Provider errors such as a 400 or 401 from the token endpoint keep their own
                // status instead of becoming a 500.
                response.setStatus(tokenResponse.statusCode());
                tokenResponse.headers()
                        .firstValue(HttpHeader.CONTENT_TYPE.asString())
                        .ifPresent(value -> response.getHeaders().put(HttpHeader.CONTENT_TYPE, value));
                // Writing with last set to true finishes the response and hands completion to the
                // callback.
                response.write(true, ByteBuffer.wrap(tokenResponse.body().getBytes(StandardCharsets.UTF_8)), callback);
            }

        } catch (Exception e) {
            // Covers a malformed endpoint URI, a failed body read, and I/O failures or
            // interruption during the send.
            ApiErrorHandler.internalServerError(response, callback, e);
        }

        return true;
    }

}
