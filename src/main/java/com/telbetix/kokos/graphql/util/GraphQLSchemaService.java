/*
 * Generates, stores and reads a GraphQL SDL schema for each application under the temporary base
 * directory. createSchema reads all entity definitions, renders one object type, one filter input
 * and two list queries per entity class, and overwrites the app's schema file. ensureSchema
 * creates the file only when it is missing, so definition changes show up only after createSchema
 * runs again. The query executor reads the file back through readSchema.
 */
package com.telbetix.kokos.graphql.util;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

public final class GraphQLSchemaService {

    /**
     * Schemas are stored at GRAPHQL_BASEDIR/<app>/schema.graphqls, one file per app.
     */
    public static final Path GRAPHQL_BASEDIR = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve("graphql");
    public static final String GRAPHQL_SCHEMA_FILENAME = "schema.graphqls";

    private GraphQLSchemaService() {}

    public static TelbetixMessage createSchema(ExecutionContext context) throws Exception {
        Map<String, WanderlustEntityDefinition> definitionMap = GraphQLEntityDefinitions.readAll(context);
        String schema = generateSchema(context, definitionMap);
        writeSchema(schema, context);
        return TelbetixMessageBuilder.builder()
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .message("GraphQL Schema created correctly")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build();
    }

    /**
     * Existence is the only check; the file's content is never compared with the current
     * definitions.
     */
    static void ensureSchema(ExecutionContext context) throws Exception {
        if (!schemaExists(context)) {
            createSchema(context);
        }
    }

    static boolean schemaExists(ExecutionContext context) {
        return Files.exists(schemaPath(context));
    }

    static Path schemaPath(ExecutionContext context) {
        // The context user's app selects the directory, so users of different apps get separate
        // schemas.
        return GRAPHQL_BASEDIR.resolve(context.getUser().getApp()).resolve(GRAPHQL_SCHEMA_FILENAME);
    }

    static String readSchema(ExecutionContext context) throws Exception {
        return Files.readString(schemaPath(context));
    }

    private static void writeSchema(String schema, ExecutionContext context) throws Exception {
        Path schemaDirPath = Path.of(GRAPHQL_BASEDIR.resolve(context.getUser().getApp()).toUri());
        Path schemaFilePath = schemaDirPath.resolve(GRAPHQL_SCHEMA_FILENAME);

        if (Files.notExists(schemaDirPath)) {
            Files.createDirectories(schemaDirPath);
        }
        // The old file is deleted first because CREATE with WRITE does not truncate. Writing a
        // shorter schema over a longer one would otherwise leave the old tail behind.
        Files.deleteIfExists(schemaFilePath);
        Files.write(schemaFilePath, schema.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    /**
     * For each class with type name T and attributes A and B, it emits "type T { A: ..., B: ... }"
     * and "input TFilterInput { A: StringFilterOperatorInput, B: ... }". It also adds the Query
     * fields getTList: [T] and getFilteredTList(filter: TFilterInput): [T].
     */
    private static String generateSchema(ExecutionContext context, Map<String, WanderlustEntityDefinition> definitions) {
        String filterOperatorInput = "StringFilterOperatorInput";

        StringBuilder typeBuilder = new StringBuilder();
        StringBuilder queryBuilder = new StringBuilder();
        StringBuilder inputBuilder = new StringBuilder();

        queryBuilder.append("\ntype Query {\n");
        inputBuilder.append("input %s {\n".formatted(filterOperatorInput));
        for (Operator operator : Operator.values()) {
            // inlist and outOfList take [String] and every other operator takes String. Every
            // filter value therefore reaches the fetcher as text or a list of text.
            if (operator.equals(Operator.inlist) || operator.equals(Operator.outOfList)) {
                inputBuilder.append("  ").append(operator.getAlphanumericValue()).append(": [String]\n");
            } else {
                inputBuilder.append("  ").append(operator.getAlphanumericValue()).append(": String\n");
            }
        }
        inputBuilder.append("}\n");

        for (String key : definitions.keySet()) {
            WanderlustEntityDefinition definition = definitions.get(key);
            String entityClass = definition.getEntityClass();
            // Definitions with a null class or the class JL are left out of the schema.
            if (entityClass != null && !entityClass.equals("JL")) {
                String typeName = EntityUtils.getFilesystemType(entityClass);
                typeBuilder.append("type ").append(typeName).append(" {\n");
                inputBuilder.append("input ").append(typeName).append("FilterInput").append(" {\n");

                for (Map.Entry<String, EntityOavDefinition> entry : definition.getOavs().entrySet()) {
                    EntityOavDefinition oavDefinition = entry.getValue();
                    String fieldName = GraphQLNaming.toGraphQLFieldName(entry.getKey());
                    String fieldType = oavClassToGraphQLType(oavDefinition, entityClass, context);
                    // A blank attribute code produces no field in either the type or its filter
                    // input.
                    if (fieldName != null) {
                        typeBuilder.append("  ").append(fieldName).append(": ").append(fieldType).append("\n");
                        inputBuilder.append("  ").append(fieldName).append(": ").append(filterOperatorInput).append("\n");
                    }
                }

                typeBuilder.append("}\n");
                inputBuilder.append("}\n");

                queryBuilder.append("    get").append(typeName).append("List: [").append(typeName).append("]\n");
                queryBuilder.append("    getFiltered").append(typeName).append("List(filter: ").append(typeName)
                        .append("FilterInput): [").append(typeName).append("]\n");
            }
        }

        queryBuilder.append("}");
        // Types come first, then the inputs starting with the shared operator input, then Query.
        // The SDL parser accepts any order of definitions.
        return typeBuilder.toString() + inputBuilder + queryBuilder;
    }

    /**
     * An attribute pointing to another existing class takes that class's type name, wrapped in
     * brackets for list attributes. Otherwise its data type decides.
     */
    private static String oavClassToGraphQLType(EntityOavDefinition oavDefinition, String entityClass, ExecutionContext context) {
        String oavClass = oavDefinition.getEntityClass();
        if (oavClass != null && !oavClass.isEmpty() && !oavClass.equals(entityClass) && GraphQLEntityDefinitions.entityExists(context, oavClass)) {
            if (oavDefinition.isListClass()) {
                oavClass = oavClass.substring(2);
                return "[" + EntityUtils.getFilesystemType(oavClass) + "]";
            }
            return EntityUtils.getFilesystemType(oavClass);
        }

        DataTypeDefinition oavDataType = oavDefinition.getDataType();
        // An attribute without a data type, like any unlisted data type, is exposed as String.
        if (oavDataType == null) {
            return "String";
        }
        return switch (oavDataType) {
            case INTEGER -> "Int";
            case BOOLEAN -> "Boolean";
            // LONG values are exposed as the GraphQL Float type.
            case LONG -> "Float";
            default -> "String";
        };
    }
}
