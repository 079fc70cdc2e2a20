/*
 * Runs one GraphQL query against the app's stored schema, building a fresh executable schema on
 * each call. executeQuery first makes sure the schema file exists and collects the query's field
 * names with a regex. It then wires one data fetcher per name on the Query type and executes. The
 * output map carries either the errors or the data, never both.
 */
package com.telbetix.kokos.graphql.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.execution.AsyncExecutionStrategy;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeRuntimeWiring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GraphQLQueryExecutor {

    /**
     * Matches a name, with an optional parenthesised argument list, that follows a brace and
     * precedes an opening brace; group 1 is the name. For "{ getOrderList { id } }" it yields only
     * getOrderList, because "id" is not followed by "{".
     */
    private static final String GRAPHQL_QUERY_METHOD_REGEX = "[{}]\\s*(\\w+)\\s*(\\([^)]*\\))?\\s*\\{";

    private GraphQLQueryExecutor() {}

    public static Map<String, Object> executeQuery(String query, ExecutionContext context) throws Exception {
        GraphQLSchemaService.ensureSchema(context);

        List<String> methodsName = getQueryMethodNames(query);
        GraphQL graphQL = createGraphQL(methodsName, context);
        ExecutionResult resultQL = graphQL.execute(ExecutionInput.newExecutionInput().query(query).build());

        Map<String, Object> output = new HashMap<>();
        // When any errors are present they replace the data, so partial data is not returned.
        if (!resultQL.getErrors().isEmpty()) {
            output.put("errors", resultQL.getErrors());
        } else {
            output.put("data", resultQL.getData());
        }
        return output;
    }

    private static GraphQL createGraphQL(List<String> methodsName, ExecutionContext context) throws Exception {
        String schema = GraphQLSchemaService.readSchema(context);
        SchemaParser schemaParser = new SchemaParser();

        TypeRuntimeWiring.Builder queryBuilder = TypeRuntimeWiring.newTypeWiring("Query");

        for (String methodName : methodsName) {
            // Every matched name gets the same fetcher. It takes the entity type from the field's
            // declared return type and reads the optional filter argument, which is null when
            // absent.
            queryBuilder.dataFetcher(methodName, env -> {
                String code = env.getFieldType().toString();
                LinkedHashMap<String, Object> filters = env.getArgument("filter");
                return GraphQLEntityDataFetcher.fetchEntityList(context, code, filters);
            });
        }

        RuntimeWiring runtimeWiring = RuntimeWiring.newRuntimeWiring()
                .type(queryBuilder.build())
                .build();

        GraphQLSchema graphQLSchema = new SchemaGenerator().makeExecutableSchema(schemaParser.parse(schema), runtimeWiring);

        return GraphQL.newGraphQL(graphQLSchema)
                .queryExecutionStrategy(new AsyncExecutionStrategy())
                .build();
    }

    static List<String> getQueryMethodNames(String query) {
        List<String> methodsName = new ArrayList<>();
        Pattern pattern = Pattern.compile(GRAPHQL_QUERY_METHOD_REGEX);
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            methodsName.add(matcher.group(1));
        }
        return methodsName;
    }

}
