package com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters;

/**
 * A handler for a path of the micro executor's server, free of the server library; RestApi adapts
 * it (see {@link com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.jetty.JettyHandlerAdapter}).
 */
public interface HttpHandler {
    /**
     * Exceptions thrown here propagate out of the Jetty adapter to the server.
     */
    void handle(HttpRequest request, HttpResponse response) throws Exception;
}
