/*
 * Loads entities for a GraphQL list field and turns each one into a map keyed by GraphQL field
 * names. fetchEntityList resolves the definition from the field's type name, converts the filter
 * argument into entity filters, runs one query through an EntityManager and then converts every
 * result. convertEntityToMap walks the definition's attributes. Where an attribute points to
 * another existing entity class, it loads the referenced entity or entities and converts them
 * recursively; otherwise, or when loading fails, it keeps the raw stored value.
 */
package com.telbetix.kokos.graphql.util;

import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GraphQLEntityDataFetcher {

    private GraphQLEntityDataFetcher() {}

    static List<Map<String, Object>> fetchEntityList(ExecutionContext context, String entityCode,
            LinkedHashMap<String, Object> filters) throws Exception {
        // The field type arrives as a list type string such as "[Order]". Stripping the brackets
        // leaves "Order", the name looked up below.
        entityCode = entityCode.replace("[", "").replace("]", "");

        WanderlustEntityDefinition def = GraphQLEntityDefinitions.findByGraphQLType(context, entityCode);
        // An unknown type resolves the field to an empty list instead of raising an error.
        if (def == null) {
            return List.of();
        }

        // Results are collected inside the try so the manager is closed before conversion, which
        // opens its own managers for referenced entities.
        List<Entity> entities = new ArrayList<>();
        try (EntityManager<Entity> entityManager = new EntityManager<>(def.getEntityClass(), context)) {
            List<FilterModel> entityFilters = convertFilters(def, filters);

            EntityQuery query = EntityQuery.builder()
                    .filters(entityFilters)
                    .build();
            for (Entity entity : entityManager.find(query)) {
                entities.add(entity);
            }
        }

        List<Map<String, Object>> results = new ArrayList<>(entities.size());
        for (Entity entity : entities) {
            results.add(convertEntityToMap(entity, def, context));
        }
        return results;
    }

    private static List<FilterModel> convertFilters(WanderlustEntityDefinition def,
                                                    LinkedHashMap<String, Object> filters) {
        List<FilterModel> entityFilters = new ArrayList<>();

        // Without a filter argument, as for the getXList queries, the list stays empty and the
        // query is unfiltered.
        if (filters == null) {
            return entityFilters;
        }

        filters.forEach((key, filterValue) -> {
            // Each entry maps a GraphQL field name to a map of operator name to value, such as
            // {name: {op: "A1"}}. Only the first operator key of that inner map is read.
            Map<String, Object> condition = (Map<String, Object>) filterValue;
            String operator = condition.keySet().iterator().next();
            Object value = condition.get(operator);
            try {
                // The field name is mapped back to its attribute code. Any exception is rethrown
                // unchecked because the lambda cannot throw checked ones, and it aborts the whole
                // fetch.
                entityFilters.add(new FilterModel(GraphQLNaming.toOavCode(def, key), Operator.get(operator), value));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return entityFilters;
    }

    private static Map<String, Object> convertEntityToMap(Entity entity, EntityDefinition def, ExecutionContext context) {
        Map<String, Object> result = new HashMap<>();
        LinkedHashMap<String, Object> entityOavs = entity.getOavs();

        Map<String, EntityOavDefinition> defOavs = def.getOavs();

        for (Map.Entry<String, EntityOavDefinition> entry : defOavs.entrySet()) {
            String key = entry.getKey();
            // Attributes in the definition but missing from the entity are left out of the map
            // rather than set to null.
            if (entityOavs.containsKey(key)) {
                Object entityOav = entityOavs.get(key);
                EntityOavDefinition oavDefinition = entry.getValue();

                String fieldName = GraphQLNaming.toGraphQLFieldName(key);

                String oavClass = oavDefinition.getEntityClass();
                String entityClass = def.getEntityClass();

                Object value;
                // The raw value is kept for plain attributes, for attributes whose class is the
                // entity's own class, and for classes with no loadable definition.
                if (oavClass == null || oavClass.equals(entityClass) || !GraphQLEntityDefinitions.entityExists(context, oavClass)) {
                    value = entityOav;
                } else {
                    try {
                        if (oavDefinition.isListClass()) {
                            List<Entity> children = new ArrayList<>();
                            WanderlustEntityDefinition childDefinition;
                            try (EntityManager<Entity> em = new EntityManager<>(oavClass, context)) {
                                childDefinition = (WanderlustEntityDefinition) em.getDefinition();
                                // A list attribute holds referenced ids separated by semicolons.
                                // For example, "7;9" becomes ["7", "9"] and is matched with inlist
                                // against the child's id attribute.
                                List<String> ids = Arrays.asList(entityOav.toString().split(";"));
                                EntityQuery query = EntityQuery.builder()
                                        .filters(List.of(new FilterModel(childDefinition.getIdOav(), Operator.inlist, ids)))
                                        .build();
                                for (Entity childEntity : em.find(query)) {
                                    children.add(childEntity);
                                }
                            }
                            List<Map<String, Object>> list = new ArrayList<>(children.size());
                            for (Entity childEntity : children) {
                                list.add(convertEntityToMap(childEntity, childDefinition, context));
                            }
                            value = list;
                        } else {
                            WanderlustEntityDefinition childDefinition;
                            Entity childEntity;
                            try (EntityManager<Entity> em = new EntityManager<>(oavClass, context)) {
                                childDefinition = (WanderlustEntityDefinition) em.getDefinition();
                                childEntity = em.findById(entityOav.toString());
                            }
                            // Recursion into the child runs after its manager has been closed.
                            value = convertEntityToMap(childEntity, childDefinition, context);
                        }
                    } catch (Exception e) {
                        // Any failure while loading a reference falls back to the raw stored
                        // value, so the row is still returned.
                        value = entityOav;
                    }
                }
                // Attribute codes that are blank have no field name and are dropped.
                if (fieldName != null) {
                    result.put(fieldName, value);
                }
            }
        }
        return result;
    }
}
