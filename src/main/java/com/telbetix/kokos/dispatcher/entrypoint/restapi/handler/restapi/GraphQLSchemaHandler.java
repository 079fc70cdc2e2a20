package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi;

import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Creates (or refreshes) the GraphQL schema by dispatching a fixed schema-creation FUN.
 *
 * <p>Differs from other GraphQL handlers: ignores request payload/body and always dispatches
 * the configured schema-creation FUN, returning 200 OK after accepting the request.
 */
public class GraphQLSchemaHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        try (TelbetixSpan handlerSpan = new TelbetixSpan()) {
            handlerSpan.startSpan("GraphQL Handler");

            KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
            ExecutionContext context = KokosDispatcherConfiguration.createContext(user);

            // The FUN is fixed, so the request body and query are never read. The span name is the
            // same as GraphQLHandler's.
            Fun fun = Fun.fromString(FunCatalogue.GRAPHQL_SCHEMA_CREATION_FUN.getFun());
            // Same dispatch flags as GraphQLHandler.
            HandlerUtils.dispatchFun(request, response, callback, context, fun, false, false);
        }
        return true;
    }
}
