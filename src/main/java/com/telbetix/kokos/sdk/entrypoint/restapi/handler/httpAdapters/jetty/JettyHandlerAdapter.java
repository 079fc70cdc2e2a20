/*
 * Bridges a server-independent HttpHandler to Jetty. Each request gets an empty HttpRequest and an
 * HttpResponse whose send sets the status, labels the body application/json and writes it as the
 * final content. Returning true claims every request routed here.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.jetty;

import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpHandler;

import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Runs an {@link HttpHandler} as a Jetty handler; its body is sent as JSON.
 */
public class JettyHandlerAdapter extends Handler.Abstract {

    private final HttpHandler handler;

    public JettyHandlerAdapter(HttpHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Jetty completes its callback only through the write inside send, so the wrapped handler
        // is expected to call send once for each request.
        handler.handle(new com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpRequest() {
        }, (status, body) -> {
            response.setStatus(status);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
            response.write(true, ByteBuffer.wrap(body), callback);
        });
        return true;
    }
}
