/*
 * Turns a list of order-by requests into MongoDB sort specifications, one per request and in the
 * same order. Each request's oav is looked up in the slice definition, and its document-field key
 * becomes the sort field.
 */
package com.telbetix.kokos.entities.dao.document;

import com.mongodb.client.model.Sorts;
import com.telbetix.kokos.entities.dao.OrderByConverter;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.conversions.Bson;

/**
 * Order By Converter - Mongodb Datasource implementation
 */
public class MongoOrderByConverter extends OrderByConverter<List<Bson>> {

  @Override
  public List<Bson> convert(EntitySliceDefinition def, List<OrderByModel> orderByOavs) throws Exception {

    List<Bson> orderByIterable = new ArrayList<>();

    for (OrderByModel oav : orderByOavs) {
      Bson mongoFilter = telbetixFilterToMongoSort(def, oav);
      orderByIterable.add(mongoFilter);
    }

    return orderByIterable;
  }

  private Bson telbetixFilterToMongoSort(EntitySliceDefinition def, OrderByModel orderBy) throws Exception {
    // An oav that is absent from the definition fails here with a message naming its id.
    OavDefinition oavDef = Objects.requireNonNull(def.getOavs().get(orderBy.getOav()),
        "Unable to find oav with id " + orderBy.getOav());

    String documentField = oavDef.getMapping().asDocumentField().getKey();

    switch (orderBy.getOrder()) {
      case DESC:
        return Sorts.descending(documentField);
      case ASC:
        return Sorts.ascending(documentField);
      // Any order other than DESC or ASC puts a null entry in the returned list.
      default:
        return null;
    }

  }

}
