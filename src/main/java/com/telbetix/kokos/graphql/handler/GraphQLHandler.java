/*
 * Serves a GraphQL query over Jetty. It builds an execution context from the request, reads the
 * JSON body into a query object and runs that query against the app's stored schema. The result
 * map is written as a JSON body with status 200. Any exception along the way goes to the shared
 * internal-server-error reply.
 */
package com.telbetix.kokos.graphql.handler;

import com.telbetix.kokos.graphql.util.GraphQLQuery;
import com.telbetix.kokos.graphql.util.GraphQLQueryExecutor;
import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class GraphQLHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // The span is closed by try-with-resources only after the response write has been started
        // or the error reply issued, so both paths run inside it.
        try (TelbetixSpan handlerSpan = new TelbetixSpan()) {
            handlerSpan.startSpan("GraphQL Handler");

            try {
                ExecutionContext context = ExecutionContextManager.createContext(request, new ServiceCaller());

                GraphQLQuery queryObj = BodyParser.getJsonBodyAsPOJO(request, GraphQLQuery.class);
                Map<String, Object> output = GraphQLQueryExecutor.executeQuery(queryObj.getQuery(),context);

                response.setStatus(HttpStatus.OK_200);
                // The write is flagged as the last content and completes through the callback. The
                // map holds either data or errors, so a query that produced GraphQL errors still
                // gets status 200.
                response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(output)), callback);
            } catch (Exception e) {
                ApiErrorHandler.internalServerError(response, callback, e);
            }
        }
        // Returning true tells Jetty this handler has taken the request, on the success path and
        // the error path alike.
        return true;
    }

}
