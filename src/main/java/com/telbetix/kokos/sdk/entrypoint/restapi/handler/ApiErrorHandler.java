/*
 * Builds every error reply through write, which sets the status and JSON content type and sends a
 * body holding that status and a message as the last content of the response. The static helpers
 * pick the status. The unauthorized and internal error helpers take the message from the
 * exception's whole cause chain, and only the internal error path logs.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The error replies of the API: a JSON body {"status": code, "message": text}. As the server's
 * error handler it answers the server's own errors (e.g. a path with no handler) the same way.
 * Each static method writes the whole reply and completes the callback.
 */
public class ApiErrorHandler extends ErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiErrorHandler.class);

    @Override
    protected void generateResponse(Request request, Response response, int code, String message, Throwable cause, Callback callback) throws IOException {
        // A server error without a message gets the status's standard reason, e.g. 404 gives "Not
        // Found".
        write(response, callback, code, message != null ? message : HttpStatus.getMessage(code));
    }

    public static void badRequest(Response response, Callback callback, String message) {
        write(response, callback, HttpStatus.BAD_REQUEST_400, message);
    }

    public static void notFound(Response response, Callback callback, String message) {
        write(response, callback, HttpStatus.NOT_FOUND_404, message);
    }

    public static void unauthorized(Response response, Callback callback, Exception e) {
        write(response, callback, HttpStatus.UNAUTHORIZED_401, ExceptionUtils.concatenateAllCause(e));
    }

    public static void internalServerError(Response response, Callback callback, Exception e) {
        LOGGER.error(e.getMessage(), e);
        write(response, callback, HttpStatus.INTERNAL_SERVER_ERROR_500, ExceptionUtils.concatenateAllCause(e));
    }

    public static void error(Response response, Callback callback, Exception e) {
        // Every exception passed here becomes a logged 500, whatever its type.
        internalServerError(response, callback, e);
    }

    private static void write(Response response, Callback callback, int status, String message) {
        ObjectNode body = ObjectMapperWrapper.getMapper().createObjectNode();
        body.put("status", status);
        body.put("message", message);
        // Status and headers are set before the write, which commits them.
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        // Passing true marks this as the last content, ending the response; the callback completes
        // when the write does.
        response.write(true, ByteBuffer.wrap(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), callback);
    }
}
