/*
 * Turns attribute codes into valid GraphQL field names and maps those names back to codes.
 */
package com.telbetix.kokos.graphql.util;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;

public final class GraphQLNaming {

    private GraphQLNaming() {}

    public static String toGraphQLFieldName(String oavCode) {
        if (oavCode == null || oavCode.isBlank()) {
            return null;
        }
        // Every character other than letters, digits and underscore becomes "_". A name not
        // starting with a letter or "_" gets the "f_" prefix, so "1A-B" becomes "f_1A_B".
        String fieldName = oavCode.replaceAll("[^A-Za-z0-9_]", "_");
        if (fieldName.isEmpty() || !Character.isLetter(fieldName.charAt(0)) && fieldName.charAt(0) != '_') {
            fieldName = "f_" + fieldName;
        }
        return fieldName;
    }

    public static String toOavCode(WanderlustEntityDefinition def, String fieldName) {
        // The name is regenerated for each code in key order, and the first match wins. An
        // unmatched name is returned as it is.
        for (String oavCode : def.getOavs().keySet()) {
            if (fieldName.equals(toGraphQLFieldName(oavCode))) {
                return oavCode;
            }
        }
        return fieldName;
    }
}
