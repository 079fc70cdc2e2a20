/*
 * Reads entity definitions through platform function calls and parses each from the text in cell
 * I/06. readAll runs the LIS function and keys every parsed definition by entity class, in row
 * order. findByGraphQLType runs DET for one code and returns the first definition it can parse.
 * entityExists asks the definition manager whether a class has a definition.
 */
package com.telbetix.kokos.graphql.util;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustEntityDefinitionManager;
import com.telbetix.kokos.sdk.entity.wanderlust.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.LinkedHashMap;
import java.util.Map;

final class GraphQLEntityDefinitions {

    private GraphQLEntityDefinitions() {}

    static Map<String, WanderlustEntityDefinition> readAll(ExecutionContext context) throws Exception {
        Fun listFun = Fun.builder()
                .withComponent("EXB")
                .withService("KS_202_01B")
                .withFunction("LIS")
                .withObj1(FunObject.builder()
                        .type("OG")
                        .code("OG"));

        TelbetixDataTable table = context.executeFun(listFun, TelbetixDataTable.class);

        Map<String, WanderlustEntityDefinition> definitions = new LinkedHashMap<>();
        for (TelbetixDataRow row : table.getRows()) {
            // Rows without the cell or with blank text are skipped. A later row with the same
            // entity class replaces the earlier definition but keeps its position in the
            // LinkedHashMap.
            String json = row.getCells().containsKey("I/06") ? row.getCells().get("I/06").getValue().toString() : null;
            if (json != null && !json.isBlank()) {
                WanderlustEntityDefinition def = parse(json);
                definitions.put(def.getEntityClass(), def);
            }
        }
        return definitions;
    }

    /**
     * Returns null when no row carries non-blank text. Only the first such row is parsed.
     */
    static WanderlustEntityDefinition findByGraphQLType(ExecutionContext context, String typeName) throws Exception {
        Fun detailFun = Fun.builder()
                .withComponent("EXB")
                .withService("KS_202_01B")
                .withFunction("DET")
                .withObj1(FunObject.builder()
                        .type("OG")
                        .code(typeName));

        TelbetixDataTable table = context.executeFun(detailFun, TelbetixDataTable.class);

        for (TelbetixDataRow row : table.getRows()) {
            String json = row.getCells().containsKey("I/06") ? row.getCells().get("I/06").getValue().toString() : null;
            if (json != null && !json.isBlank()) {
                return parse(json);
            }
        }
        return null;
    }

    /**
     * Parsing uses the shared YAML entity-definition mapper, and its errors propagate to the
     * caller.
     */
    static WanderlustEntityDefinition parse(String content) throws Exception {
        return KokosTelbetixEntityConfiguration.getInstance().getYamlEntityDefinitionMapper()
                .readValue(content, WanderlustEntityDefinition.class);
    }

    /**
     * Null or blank classes count as absent without a lookup. Any exception from the lookup also
     * counts as absent, so this method never throws.
     */
    static boolean entityExists(ExecutionContext context, String entityClass) {
        if (entityClass == null || entityClass.isBlank()) {
            return false;
        }
        try {
            WanderlustEntityDefinitionManager.getDefinition(entityClass, context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
