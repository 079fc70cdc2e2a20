/*
 * Serves classpath resources under the static_routes folder, answering 404 when no resource
 * matches and 500 when reading fails. The request path is mapped to a resource name and the bytes
 * are read in full. Two Swagger files are treated as text templates, and their OIDC placeholders
 * are filled from the shared auth configuration before sending. The Content-Type comes from the
 * file extension, and the handler returns true, so every request that reaches it is answered here.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OpenIDConnectDiscoveryDTO;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class StaticRoutesHandler extends Handler.Abstract {
    /**
     * Classpath folder put in front of every request path; it has no trailing slash because
     * request paths begin with one.
     */
    private static final String STATIC_ROUTES_BASE_PATH = "static_routes";

    private static final String PLACEHOLDER_AUTHORIZATION_URL = "__OIDC_AUTHORIZATION_URL__";
    private static final String PLACEHOLDER_TOKEN_URL         = "__OIDC_TOKEN_URL__";
    private static final String PLACEHOLDER_CLIENT_ID         = "__OIDC_CLIENT_ID__";

    /**
     * Only these exact resource names go through placeholder substitution; any other file is sent
     * byte for byte.
     */
    private static final Set<String> TEMPLATE_PATHS = Set.of(
            STATIC_ROUTES_BASE_PATH + "/swagger/openapi.yaml",
            STATIC_ROUTES_BASE_PATH + "/swagger/swagger-initializer.js");

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        String resourcePath = getPageRelativePath(request);

        // The name is resolved from the class loader root, and the stream is closed when the try
        // block ends.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                response.setStatus(HttpStatus.NOT_FOUND_404);
                callback.succeeded();
                return true;
            }

            byte[] content;
            // Templates are decoded as UTF-8, edited as text and encoded again; other files skip
            // this so their bytes are never altered.
            if (TEMPLATE_PATHS.contains(resourcePath)) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                text = injectOidcConfig(text);
                content = text.getBytes(StandardCharsets.UTF_8);
            } else {
                content = in.readAllBytes();
            }

            String contentType = resolveContentType(resourcePath);
            response.setStatus(HttpStatus.OK_200);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
            response.write(false, ByteBuffer.wrap(content), callback);
        } catch (Exception e) {
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
            byte[] errorMsg = "Internal server error".getBytes(StandardCharsets.UTF_8);
            response.write(false, ByteBuffer.wrap(errorMsg), callback);
        }

        return true;
    }

    /**
     * Replaces every occurrence of each of the three placeholders; a missing discovery document,
     * endpoint or client id puts an empty string in its place, so placeholder text never reaches
     * the client.
     */
    private String injectOidcConfig(String content) {
        KokosAuthConfiguration cfg = KokosAuthConfiguration.getInstance();

        String authorizationUrl = "";
        String tokenUrl = "";
        OpenIDConnectDiscoveryDTO oidcDiscovery = cfg.getOidcDiscovery();
        if (oidcDiscovery != null) {
            if (oidcDiscovery.getAuthorizationEndpoint() != null)
                authorizationUrl = oidcDiscovery.getAuthorizationEndpoint();
            if (oidcDiscovery.getTokenEndpoint() != null)
                tokenUrl = oidcDiscovery.getTokenEndpoint();
        }
        String clientId = cfg.getSwaggerClientId() != null ? cfg.getSwaggerClientId() : "";

        content = content.replace(PLACEHOLDER_AUTHORIZATION_URL, authorizationUrl);
        content = content.replace(PLACEHOLDER_TOKEN_URL, tokenUrl);
        content = content.replace(PLACEHOLDER_CLIENT_ID, clientId);
        return content;
    }

    /**
     * Resolves the MIME type for the given resource path. Uses an explicit mapping to ensure
     * UTF-8 charset for text types, falling back to the JDK's
     * {@link URLConnection#guessContentTypeFromName} for other types.
     *
     * @param resourcePath the resource path including file extension
     * @return the MIME type string to use as the {@code Content-Type} header value
     */
    private static String resolveContentType(String resourcePath) {
        if (resourcePath.endsWith(".js"))
            return "application/javascript; charset=utf-8";
        if (resourcePath.endsWith(".yaml"))
            return "application/yaml; charset=utf-8";
        if (resourcePath.endsWith(".html"))
            return "text/html; charset=utf-8";
        if (resourcePath.endsWith(".css"))
            return "text/css; charset=utf-8";
        // Other extensions fall back to the JDK's file-name table, and a name it does not know,
        // for example one without an extension, is sent as application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(resourcePath);
        return contentType != null ? contentType : "application/octet-stream";
    }

    /**
     * A path ending in a slash is treated as a folder and gets index.html appended, e.g.
     * "/swagger/" becomes "static_routes/swagger/index.html", while "/swagger/openapi.yaml"
     * becomes "static_routes/swagger/openapi.yaml".
     */
    private static String getPageRelativePath(Request request) {
        String path = request.getHttpURI().getPath();
        if (path.endsWith("/"))
            path += "index.html";
        return STATIC_ROUTES_BASE_PATH + path;
    }
}
