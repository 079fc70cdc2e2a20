/*
 * Runs a function call requested over HTTP and streams its output back as JSON. The request body
 * is parsed asynchronously into an execute-fun payload, and all further work happens in the
 * completion callback. That work tags logging with the user's session, environment, username and
 * function, and builds an execution context whose data sources come from the configured
 * environment named by the user. It then dispatches the function through a ServiceCaller that
 * writes into the response. `handle` returns at once, and the Jetty callback is completed only
 * later, by either the success path or an error helper.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ExecuteFunHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Headers are added before parsing starts, so error responses and successful responses
        // both carry them.
        response.getHeaders().add(HttpHeader.CONTENT_TYPE, "application/json;charset=UTF-8");
        response.getHeaders().add("X-Telbetix-Protocol", "v4");
        CompletableFuture<ExecuteFunPayloadDTO> asyncBodyParser = BodyParser.getAsyncJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
        asyncBodyParser.whenComplete((executeFunPayload, exc) -> {
            // A parse failure, an empty body or a missing function ends the request with 400.
            // Returning here keeps the code below from dereferencing a null payload.
            if (exc != null || executeFunPayload == null || executeFunPayload.getFun() == null) {
                ApiErrorHandler.badRequest(response, callback, "bad request " + (exc != null ? exc.getMessage() : "fun missing"));
                return;
            }

            LoggerManager.setMDCArgument(
                    executeFunPayload.getContext().getUser().getSessionId(),
                    executeFunPayload.getContext().getUser().getEnvironment(),
                    executeFunPayload.getContext().getUser().getUsername(),
                    executeFunPayload.getFun().toString()
            );

            String environmentKey = executeFunPayload.getContext().getUser().getEnvironment();
            ExecutionContext context = new ExecutionContext(executeFunPayload.getContext());
            // The configured environment's data sources are set before the try block, so develop
            // mode below can replace them with a reload from the environment's libraries.
            context.getEnv().setDataSources(((Environment) KokosRpgleConfiguration.getInstance().getEnvironments().get(environmentKey)).getDataSources());
            try {
                // In develop mode the data sources are reloaded from the environment's libraries
                if(context.getEnv().getDevelop()) {
                    context.getEnv().setDataSources(DataSourceConfigurationManager.load(context.getEnv().getLibraries()));
                }
                // The caller receives a buffered output stream over the response, so everything
                // the function writes during dispatch becomes the response body.
                ServiceCaller caller = new ServiceCaller(context, Response.asBufferedOutputStream(request, response));
                caller.dispatch(new Fun(executeFunPayload.getFun()));
                // Status 200 is set only after dispatch returns without throwing. `write(true,
                // null, callback)` then marks the response as finished and completes the callback.
                response.setStatus(200);
                response.write(true, null, callback);
            } catch (Exception e) {
                // Failures from the develop-mode reload, from building the caller or from dispatch
                // all end the request as an internal server error.
                ApiErrorHandler.internalServerError(response, callback, e);
            }
        });

        // Returning true tells Jetty this handler owns the request. The response is completed
        // later, inside the async callback.
        return true;
    }
}
