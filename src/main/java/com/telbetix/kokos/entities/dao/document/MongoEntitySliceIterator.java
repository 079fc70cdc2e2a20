/*
 * Turns each MongoDB document from a cursor into an EntitySlice with one EntityOav per requested
 * oav name. For each name, next() takes the type and parameter from the slice definition and reads
 * the value along the dotted document-field key of that oav's mapping, via getValue. Iteration
 * ends when the cursor does.
 */
package com.telbetix.kokos.entities.dao.document;

import com.mongodb.client.MongoCursor;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Iterator based on EntitySlice for handling mongo data
 */
public class MongoEntitySliceIterator implements Iterator<EntitySlice> {

  private final EntitySliceDefinition def;
  private final List<String> oavList;
  private final MongoCursor<Document> mongoCursor;

  public MongoEntitySliceIterator(EntitySliceDefinition def, List<String> oavList, MongoCursor<Document> mongoCursor) {
    this.def = def;
    this.oavList = oavList;
    this.mongoCursor = mongoCursor;
  }

  @Override
  public boolean hasNext() {
    return mongoCursor.hasNext();
  }

  @Override
  public EntitySlice next() {

    Document doc = mongoCursor.next();

    EntitySlice slice = new EntitySlice();
    // Each name in oavList needs an entry in the definition's oav map, because the lookups below
    // call methods on it with no null check.
    for (String oavName : oavList) {
      EntityOav oav = new EntityOav();
      oav.setType(def.getOavs().get(oavName).getEntityType());
      oav.setParameter(def.getOavs().get(oavName).getEntityParameter());
      String keyField = def.getOavs().get(oavName).getMapping().asDocumentField().getKey();
      oav.setValue(getValue(doc, keyField));
      slice.getOavs().put(oavName, oav);
    }
    // The code is set only when the key oav was among the requested names and its value is not
    // null; otherwise the slice has no code.
    if ((slice.getOavs().get(def.getKeyOav()) != null) && (slice.getOavs().get(def.getKeyOav())).getValue() != null)
      slice.setCode(slice.getOavs().get(def.getKeyOav()).getValue().toString());

    return slice;
  }

  /**
   * Follows a dotted key path inside the document, converting ObjectIds to strings.
   */
  private static Object getValue(Document document, String keyField) {
    String[] keys = keyField.split("\\.");

    Object value = document;
    for (String key : keys) {
      // Example: for key "owner.id" on {owner: {id: ObjectId}}, the walk returns the id's hex
      // string. On {owner: "x"} the second step meets a String and yields null, and a missing key
      // ends the walk the same way. Only ObjectIds placed directly in a list are converted.
      if (value instanceof Document) {
        value = ((Document) value).get(key);
        if ((value instanceof ObjectId)) {
          value = value.toString();
        } else if ((value instanceof List<?>)) {
          value = ((List<?>) value).stream().map(val -> {
            if ((val instanceof ObjectId))
              return val.toString();
            else
              return val;

          }).collect(Collectors.toList());

        }
      } else {

        return null;

      }
    }
    return value;
  }
}
