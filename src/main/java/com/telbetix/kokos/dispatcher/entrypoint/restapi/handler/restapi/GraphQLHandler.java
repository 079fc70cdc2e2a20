package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi;

import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.model.GraphQLQuery;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.Base64;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Executes a GraphQL query by dispatching a query-execution FUN.
 *
 * <p>Differs from other GraphQL handlers: expects a JSON body with a {@code query} field;
 * wraps with the configured query-exec FUN template and dispatches through {@link HandlerUtils}.
 */
public class GraphQLHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        try (TelbetixSpan handlerSpan = new TelbetixSpan()) {
            handlerSpan.startSpan("GraphQL Handler");

            KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
            ExecutionContext context = KokosDispatcherConfiguration.createContext(user);

            // Extract user query from JSON body
            GraphQLQuery queryObj = BodyParser.getJsonBodyAsPOJO(request, GraphQLQuery.class);

            // Base64 encode query
            String b64Query =  Base64.getEncoder().encodeToString(queryObj.getQuery().getBytes());

            // Assemble the FUN using catalog template and dispatch
            String funString = String.format(FunCatalogue.GRAPHQL_QUERY_EXECUTION_FUN.getFun(), b64Query);
            Fun fun = Fun.fromString(funString);

            HandlerUtils.dispatchFun(request, response, callback, context, fun, false, false);
        }
        return true;
    }
}
