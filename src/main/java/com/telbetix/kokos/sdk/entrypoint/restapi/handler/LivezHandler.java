/*
 * Answers every request with status 200 and a fixed JSON body, without reading any health flag, so
 * the response only shows that the server can still serve requests.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * GET /livez: answers 200 {"status":"UP"} while the server runs.
 */
public class LivezHandler extends Handler.Abstract.NonBlocking {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        response.setStatus(HttpStatus.OK_200);
        // The write passes true to mark it as the last content and hands over the callback, so
        // Jetty completes the request once the bytes are written.
        response.write(true, ByteBuffer.wrap("{\"status\":\"UP\"}".getBytes(StandardCharsets.UTF_8)), callback);
        return true;
    }
}
