/*
 * Turns a MongoDB cursor of documents into EntitySlice objects, one per document, reading from the
 * cursor only when asked. For each required column it resolves the oav's mapped dotted key inside
 * the document. Values of columns whose entity class is "KS" or "KL" are converted from BSON
 * documents into plain maps and lists. The iterator never closes the cursor.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.mongodb.client.MongoCursor;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class MongoEntitySliceIterator implements Iterator<EntitySlice> {

    private final WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition;
    private final List<String> columnRequired;
    private final MongoCursor<Document> mongoCursor;

    public MongoEntitySliceIterator(WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, List<String> columnRequired, MongoCursor<Document> mongoCursor) {
        this.wanderlustEntitySliceDefinition = wanderlustEntitySliceDefinition;
        this.columnRequired = columnRequired;
        this.mongoCursor = mongoCursor;
    }

    @Override
    public boolean hasNext() {
        // hasNext and next delegate straight to the cursor, so an exhausted cursor throws
        // NoSuchElementException from next.
        return mongoCursor.hasNext();
    }

    @Override
    public EntitySlice next() {
        Document document = mongoCursor.next();
        EntitySlice entitySlice = new EntitySlice();
        // Only the requested columns are filled, in the given order, each keyed by its column id.
        for (String col : columnRequired) {
            WanderlustEntitySliceOavDefinition wanderlustEntitySliceOavDefinition = wanderlustEntitySliceDefinition.getOavs().get(col);
            String keyField = ((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceOavDefinition.getMapping()).getKey();
            Object value = getValue(document, keyField);
            if (isNestedOav(wanderlustEntitySliceOavDefinition.getEntityOavDefinition())) {
                value = normalize(value);
            }
            entitySlice.getOavs().put(col, value);
            // A missing path and a stored null both give null, and both put the column in the
            // null-oav list.
            if (value == null) entitySlice.getNullOavs().add(col);
        }
        return entitySlice;
    }

    private static Object getValue(Document document, String keyField) {
        // Example: key "a.b" returns 3 from {a: {b: 3}}, but null from {a: 5}, because 5 is not a
        // Document and the walk stops.
        String[] keys = keyField.split("\\.");
        Object value = document;
        for (String key : keys) {
            if (!(value instanceof Document)) {
                return null;
            }
            value = ((Document) value).get(key);
        }
        return value;
    }

    private static boolean isNestedOav(EntityOavDefinition oavDefinition) {
        return "KS".equals(oavDefinition.getEntityClass()) || "KL".equals(oavDefinition.getEntityClass());
    }

    private static Object normalize(Object value) {
        // Works recursively: a Document becomes a LinkedHashMap that keeps field order, lists are
        // rebuilt with normalized items, and any other value is returned unchanged.
        if (value instanceof Document document) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : document.entrySet()) {
                m.put(e.getKey(), normalize(e.getValue()));
            }
            return m;
        }
        if (value instanceof List<?> list) {
            List<Object> l = new ArrayList<>(list.size());
            for (Object item : list) {
                l.add(normalize(item));
            }
            return l;
        }
        return value;
    }


}
