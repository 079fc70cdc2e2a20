/*
 * Sets response headers, then delegates to the wrapped handler and returns its answer on whether
 * the request was handled.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.Metadata;
import com.telbetix.kokos.sdk.util.HeaderManager;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Wraps an API handler: its replies are JSON and carry the SDK version in the X-Data-Version header.
 */
public class CustomHeaderHandler extends Handler.Wrapper {

    public CustomHeaderHandler(Handler handler) {
        super(handler);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Set before delegating so the headers are in place before the wrapped handler commits the
        // response; put replaces, so the wrapped handler can still override either header.
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        response.getHeaders().put(HeaderManager.V3.VERSION.getName(), Metadata.VERSION);
        return super.handle(request, response, callback);
    }
}
