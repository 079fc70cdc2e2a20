/*
 * Builds MongoDB sort specifications from order-by entries by looking up each entry's oav id in
 * the slice definition and sorting on the document field it maps to. The result holds one Bson per
 * entry, in the same order as the input list.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.mongodb.client.model.Sorts;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.conversions.Bson;

public class MongoOrderByConverter {
    public List<Bson> convert(WanderlustEntitySliceDefinition def, List<OrderByModel> orderByOavs) throws Exception {
        List<Bson> orderByIterable = new ArrayList<>();
        for (OrderByModel oav : orderByOavs) {
            Bson mongoFilter = telbetixFilterToMongoSort(def, oav);
            orderByIterable.add(mongoFilter);
        }
        return orderByIterable;
    }

    private Bson telbetixFilterToMongoSort(WanderlustEntitySliceDefinition def, OrderByModel orderBy) {
        // A missing oav id fails here with a NullPointerException carrying the id, before any sort
        // is built.
        WanderlustEntitySliceOavDefinition oavDef = Objects.requireNonNull(def.getOavs().get(orderBy.getOav()), "Unable to find oav with id " + orderBy.getOav());
        // The cast expects a document-field mapping, so any other mapping type throws
        // ClassCastException.
        DocumentFieldDefinitionWanderlustEntityOav mapping = (DocumentFieldDefinitionWanderlustEntityOav) oavDef.getMapping();
        String documentField = mapping.getKey();
        return switch (orderBy.getOrder()) {
            case DESC -> Sorts.descending(documentField);
            case ASC -> Sorts.ascending(documentField);
        };
    }
}
