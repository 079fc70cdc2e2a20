package com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters;

/**
 * The response of an {@link HttpHandler}: one call sends the status and the whole body.
 */
public interface HttpResponse {
    /**
     * The adapter sends this as the last write, so call it once.
     */
    void send(int status, byte[] body) throws InterruptedException;
}
