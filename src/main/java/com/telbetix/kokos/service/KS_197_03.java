/*
 * Exposes two service methods: EXE.QRY decodes the FUN input from Base64, runs it through
 * GraphQLQueryExecutor with the execution context and writes the serialized result map to the
 * output, while CRT.SCH writes the message returned by GraphQLSchemaService.createSchema.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.graphql.util.GraphQLQueryExecutor;
import com.telbetix.kokos.graphql.util.GraphQLSchemaService;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.Base64;
import java.util.Map;

/**
 * GraphQL service: executes a Base64-encoded query (taken from the FUN input)
 * and creates the schema.
 */
public class KS_197_03 extends KokosService {

    @ServiceMethod("EXE.QRY")
    public void executeQuery(final Fun fun, final ExecutionContext context) throws Exception {
        // The decoded bytes become text in the platform default charset, and that decoded text is
        // what gets executed.
        String jsonBase64 = new String(Base64.getDecoder().decode(fun.getINPUT()));
        Map<String, Object> result = GraphQLQueryExecutor.executeQuery(jsonBase64, context);
        // The result map is serialized to bytes by the shared writer before being written out.
        out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(result));
        // Flushing pushes the buffered bytes to the caller before the method returns.
        out.flush();
    }

    @ServiceMethod("CRT.SCH")
    public void createSchema(final Fun fun, final ExecutionContext context) throws Exception {
        writeMessage(GraphQLSchemaService.createSchema(context));
    }
}
