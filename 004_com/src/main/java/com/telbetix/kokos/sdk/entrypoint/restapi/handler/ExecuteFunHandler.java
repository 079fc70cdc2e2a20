/*
 * Runs one function call per HTTP request. It parses the JSON body into an ExecuteFunPayloadDTO,
 * builds an ExecutionContext whose data sources come from the configured environment named by the
 * user's environment key, and has a ServiceCaller dispatch the Fun into Jetty's buffered response
 * stream. One span times the whole request and another times only payload parsing. A parse failure
 * answers bad request and a dispatch failure answers internal server error; every path returns
 * true, so Jetty treats the request as handled here.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.io.IOException;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ExecuteFunHandler extends Handler.Abstract {

    @Override
    public boolean handle(final Request request, final Response response, final Callback callback)
            throws Exception {
        // The public entry point fixes the API version; subclasses override it to pass another
        // version into the shared logic below.
        return this.handle(request, response, callback, ApiVersion.V1);
    }

    /**
     * Both API versions share this logic, and the version only reaches the ServiceCaller.
     */
    protected boolean handle(final Request request, final Response response, final Callback callback, final ApiVersion version)
            throws Exception {
        TelbetixSpan span = new TelbetixSpan().startSpan("Execute Fun");
        final TelbetixSpan parsePayloadSpan = new TelbetixSpan().startSpan("Parse Payload");

        // retrieve payload
        ExecuteFunPayloadDTO dto = null;
        try {
            dto = BodyParser.getJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
        } catch (IOException e) {
            // The span ends after the error reply is sent; returning true tells Jetty this handler
            // has completed the callback itself.
            ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
            parsePayloadSpan.endSpan();
            span.endSpan();
            return true;
        }

        parsePayloadSpan.endSpan();

        // Putting session, environment, username and fun text into the MDC makes log lines written
        // during dispatch carry them.
        LoggerManager.setMDCArgument(dto.getContext().getUser().getSessionId(), dto.getContext().getUser().getEnvironment(), dto.getContext().getUser().getUsername(), dto.getFun().toString());

        final String environmentKey = dto.getContext().getUser().getEnvironment();
        final ExecutionContext context = new ExecutionContext(dto.getContext());
        // The environment key from the payload selects which configured environment's data sources
        // the context starts with.
        context.getEnv().setDataSources(((Environment) MicroExecutorBaseConfiguration.getInstance().getEnvironments().get(environmentKey)).getDataSources());

        try {
            // In develop mode the configured data sources are replaced by ones loaded from the
            // context's libraries.
            if (context.getEnv().getDevelop()) {
                context.getEnv().setDataSources(DataSourceConfigurationManager.load(context.getEnv().getLibraries()));
            }
            ServiceCaller caller = new ServiceCaller(version);
            caller.dispatch(new Fun(dto.getFun()), context, Response.asBufferedOutputStream(request, response));

            // Status and completion come only after dispatch returns, since dispatch writes the
            // body through the buffered stream; write(true, null, callback) marks the last write
            // and completes the response.
            response.setStatus(200);
            response.write(true, null, callback);
        } catch (Exception e) {
            span.endSpan();
            ApiErrorHandler.internalServerError(response, callback, e);
        }
        span.endSpan();
        return true;
    }

}
