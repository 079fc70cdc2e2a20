/*
 * Adapts an ExecutionContext fixed at construction to the data-provider contract. Fun requests are
 * parsed and run on that context, and GraphQL queries are Base64-encoded into a catalogue Fun
 * template and run the same way. Both methods decode the returned bytes as UTF-8 text.
 */
package com.telbetix.kokos.mcp.server.connectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualDataProvider implements IDataProvider {

    // Logger
    private final static Logger LOGGER = LoggerFactory.getLogger(ContextualDataProvider.class);

    // Json Mapper
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.FAIL_ON_SELF_REFERENCES, false);

    private final ExecutionContext ctx;

    public ContextualDataProvider(final ExecutionContext ctx) {

        this.ctx = ctx;

        // Log the execution context
        try {
            // FAIL_ON_EMPTY_BEANS and FAIL_ON_SELF_REFERENCES are off, so property-less or
            // self-referencing parts of the context don't abort this dump. Any other serialization
            // failure is only logged, and construction still succeeds.
            LOGGER.info("Execution context:\n{}", JSON_MAPPER.writeValueAsString(ctx));
        } catch (JsonProcessingException e) {
            LOGGER.info("Unable to stringify ExecutionContext");
        }
    }

    @Override
    public String executeFun(final String funRequest) throws Exception {
        var body = ctx.executeFun(Fun.fromString(funRequest));

        // Return the body as a string
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Base64 output uses only letters, digits, '+', '/' and '=', so quotes, braces or newlines in
     * the query cannot break the syntax of the formatted Fun expression.
     */
    @Override
    public String callGraphQLEndpoint(final String query) throws Exception {
        // Encode the query into Base64
        String encodedQuery = Base64.getEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8));

        // Format the Fun expression
        String fun = String.format(FunCatalogue.GRAPHQL_QUERY_EXECUTION_FUN.getFun(), encodedQuery);

        var body = ctx.executeFun(Fun.fromString(fun));

        // Return the body as a string
        return new String(body, StandardCharsets.UTF_8);
    }

}
