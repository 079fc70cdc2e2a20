package com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters;

/**
 * The request an {@link HttpHandler} answers.
 */
public interface HttpRequest {
}
