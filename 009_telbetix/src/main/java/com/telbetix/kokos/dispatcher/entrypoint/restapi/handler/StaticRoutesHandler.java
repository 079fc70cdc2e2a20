package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Handler for serving static resources from the static_routes classpath folder.
 */
public class StaticRoutesHandler extends Handler.Abstract {
    private static final String STATIC_ROUTES_BASE_PATH = "static_routes";

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        // Determine the page file path relative to base path
        String resourcePath = getPageRelativePath(request);
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                response.setStatus(404);
                callback.succeeded();
                return true;
            }

            // The bytes are sent as-is, so binary files are left unchanged.
            byte[] content = in.readAllBytes();

            String contentType = URLConnection.guessContentTypeFromName(resourcePath);

            // Set response
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            response.setStatus(200);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
            // A write error after this point goes to the callback, not to the catch block below.
            response.write(false, ByteBuffer.wrap(content), callback);

            return true;
        } catch (Exception e) {
            response.setStatus(500);
            byte[] errorMsg = "Internal server error".getBytes(StandardCharsets.UTF_8);
            response.write(false, ByteBuffer.wrap(errorMsg), callback);
        }
        return true;
    }

    /**
     * Returns the page file path relative to the base static resource path.
     * Example: /.well-known/file.json → {STATIC_ROUTES_BASE_PATH}/.well-known/file.json
     *
     * @param request The HTTP request
     * @return Relative path to the page file
     */
    private static String getPageRelativePath(Request request) {
        String path = request.getHttpURI().getPath();
        // Only a trailing slash maps to index.html; an extension-less path without a slash is
        // looked up as a file.
        if (path.endsWith("/")) {
            // Directory access: add index.html
            // Example: /.well-known/ → static_routes/.well-known/index.html
            path = path + "index.html";

        }
        // The raw URI path is appended directly; because it starts with "/", /.well-known/x gives
        // static_routes/.well-known/x.
        return STATIC_ROUTES_BASE_PATH + path;
    }
}
