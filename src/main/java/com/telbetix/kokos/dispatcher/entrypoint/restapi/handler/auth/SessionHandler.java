/*
 * Serves the current session's variables as JSON for GET requests. handle checks the method, takes
 * the authenticated user from a request attribute and builds an execution context for that user's
 * app. It then asks SessionService for the variables, calling getVariablesV3 when the handler was
 * created with version "v3" and getVariables otherwise.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.scpclo.model.ScpCloSetup;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.exception.KokosUnauthorizedException;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles GET session requests.
 * This endpoint returns session variables as JSON
 */
public class SessionHandler extends Handler.Abstract {

    Logger LOGGER = LoggerFactory.getLogger(SessionHandler.class);
    /**
     * The version is fixed at construction; "v3" selects the path that can build and store
     * variables when none exist, and the value is also copied into the execution context.
     */
    private final String version;

    public SessionHandler(final String version) {
        this.version = version;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        if (!HttpMethod.GET.is(request.getMethod())) {
            LOGGER.error("Invalid HTTP method: {}. Only GET is allowed.", request.getMethod());
            // The reply carries only the 405 status, with no body.
            response.setStatus(405); // Method Not Allowed
            response.write(true, null, callback);
            return true;
        }

        final KokosUser user = (KokosUser) request.getAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE);
        // A user without a session id is treated the same as no user at all.
        if (user == null || user.getSessionId() == null) {
            LOGGER.error("Unauthorized access: Missing or invalid session.");
            ApiErrorHandler.unauthorized(response, callback, new KokosUnauthorizedException("Missing or invalid session"));
            return true;
        }

        // Only getVariablesV3 uses this context, but it is built for every version, and any
        // exception from resolving the app propagates out of handle.
        final ExecutionContext context = new ExecutionContext();
        context.setUser(user);
        context.setApp(KokosDispatcherConfiguration.resolveVariablesAndGetApp(user.getApp(), user));
        context.setLocale(request.getHeaders().get(HttpHeader.ACCEPT_LANGUAGE));
        // Boolean.valueOf yields true only for the text "true", ignoring case, so a missing header
        // gives false.
        context.setDebug(Boolean.valueOf(request.getHeaders().get("X-Telbetix-Debug")));
        context.setVersion(version);
        context.setServiceCaller(new ServiceCaller());

        final SessionService sessionService = new SessionService(user);
        final ScpCloSetup variables = version.equals("v3")
                ? sessionService.getVariablesV3(context)
                : sessionService.getVariables();

        final String jsonResponse = ObjectMapperWrapper.getWriter().writeValueAsString(variables);

        response.setStatus(200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeTypes.Type.APPLICATION_JSON.asString());
        response.write(true, ByteBuffer.wrap(jsonResponse.getBytes(StandardCharsets.UTF_8)), callback);

        return true;
    }
}
