/*
 * Runs Fun requests and GraphQL queries on the ExecutionContext that Utilities supplies at the
 * time of each call, rather than one held by the instance, and decodes results as UTF-8. GraphQL
 * queries are Base64-encoded into the catalogue's query-execution Fun template before running.
 */
package com.telbetix.kokos.mcp.server.connectors;

import com.telbetix.kokos.mcp.server.utils.Utilities;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StandardDataProvider implements IDataProvider {

    public StandardDataProvider() {
    }

    @Override
    public String executeFun(final String funRequest) throws Exception {
        ExecutionContext ec = Utilities.getExecutionContext();

        var body = ec.executeFun(Fun.fromString(funRequest));
        // Return the body as a string
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public String callGraphQLEndpoint(final String query) throws Exception {

        // Base64 output uses only letters, digits, '+', '/' and '=', so characters in the query
        // cannot break the syntax of the formatted Fun expression.
        ExecutionContext ec = Utilities.getExecutionContext();

        // Encode the query into Base64
        String encodedQuery = Base64.getEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8));

        // Format the Fun expression
        String fun = String.format(FunCatalogue.GRAPHQL_QUERY_EXECUTION_FUN.getFun(), encodedQuery);

        var body = ec.executeFun(Fun.fromString(fun));

        // Return the body as a string
        return new String(body, StandardCharsets.UTF_8);
    }
}
