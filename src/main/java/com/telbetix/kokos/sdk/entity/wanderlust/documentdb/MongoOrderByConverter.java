package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.mongodb.client.model.Sorts;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.conversions.Bson;

/**
 * Utility class to convert query OrderBy expressions into MongoDB sort specifications.
 */
public class MongoOrderByConverter {

  /**
   * Converts a list of OrderByModel into a list of MongoDB Bson sort specifications.
   *
   * @param def The entity slice definition containing OAV mappings
   * @param orderByOavs List of OrderByModel to convert
   * @return List of MongoDB Bson sort specifications
   * @throws Exception if conversion fails
   */
  public List<Bson> convert(WanderlustEntitySliceDefinition def, List<OrderByModel> orderByOavs)
      throws Exception {
    // Sort keys keep the input order, so the first entry is the primary sort key; an empty list
    // yields an empty list.
    List<Bson> orderByIterable = new ArrayList<>();
    for (OrderByModel oav : orderByOavs) {
      Bson mongoFilter = telbetixFilterToMongoSort(def, oav);
      orderByIterable.add(mongoFilter);
    }
    return orderByIterable;
  }

  private Bson telbetixFilterToMongoSort(WanderlustEntitySliceDefinition def, OrderByModel orderBy) {
    // An OrderBy naming an oav absent from the definition fails with a NullPointerException
    // carrying the oav id.
    WanderlustEntitySliceOavDefinition oavDef =
        Objects.requireNonNull(
            def.getOavs().get(orderBy.getOav()),
            "Unable to find oav with id " + orderBy.getOav());
    // The cast requires every sortable oav to use a document field mapping; any other mapping type
    // throws ClassCastException.
    String documentField = ((DocumentFieldDefinitionWanderlustEntityOav) oavDef.getMapping()).getKey();
    return switch (orderBy.getOrder()) {
      case DESC -> Sorts.descending(documentField);
      case ASC -> Sorts.ascending(documentField);
    };
  }
}
