/*
 * Execute-fun handler whose public entry point passes ApiVersion.V2 to the shared handling, so
 * only the ServiceCaller version changes.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.model.ApiVersion;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ExecuteFunHandlerV2 extends ExecuteFunHandler {

    @Override
    public boolean handle(final Request request, final Response response, final Callback callback)
            throws Exception {
        return this.handle(request, response, callback, ApiVersion.V2);
    }
}
