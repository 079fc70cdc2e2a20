/*
 * Turns each document from a Mongo cursor into an entity slice, one slice per call to next, and
 * reads the cursor lazily. For each requested oav name, it looks up that oav's dotted document key
 * in the slice definition, walks the nested document along that key, and stores the value under
 * the oav name. A value that is absent or cannot be reached is stored as null and also recorded as
 * a null oav. The iterator never closes the cursor.
 */
package com.telbetix.kokos.entities.dao.document;

import com.mongodb.client.MongoCursor;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;

import java.util.Iterator;
import java.util.List;

import org.bson.Document;

public class MongoEntitySliceIterator implements Iterator<EntitySlice> {
    private final WanderlustEntitySliceDefinition def;
    private final List<String> oavList;
    private final MongoCursor<Document> mongoCursor;

    public MongoEntitySliceIterator(WanderlustEntitySliceDefinition def, List<String> oavList, MongoCursor<Document> mongoCursor) {
        this.def = def;
        this.oavList = oavList;
        this.mongoCursor = mongoCursor;
    }

    @Override
    public boolean hasNext() {
        return this.mongoCursor.hasNext();
    }

    @Override
    public EntitySlice next() {
        final Document doc = this.mongoCursor.next();
        EntitySlice slice = new EntitySlice();
        for (String oavName : this.oavList) {
            // The oav definition must be a WanderlustEntityOavDefinition. A name that has no entry
            // in the definition makes get return null, so this line throws.
            final String keyField = ((WanderlustEntityOavDefinition) this.def.getOavs().get(oavName)).getMapping().asDocumentField().getKey();

            Object documentValue = getValue(doc, keyField);

            slice.getOavs().put(oavName, documentValue);
            if (documentValue == null) {
                slice.getNullOavs().add(oavName);
            }
        }
        return slice;
    }

    private static Object getValue(Document document, String keyField) {
        // Example: the key "a.b" on {a:{b:5}} gives 5. On {a:"x"} the walk meets a non-document at
        // b and gives null. A missing key makes get return null, and any later step then also
        // yields null.
        String[] keys = keyField.split("\\.");
        Object value = document;

        for (String key : keys) {
        	if (value instanceof Document) {
        		value = ((Document) value).get(key);
        	} else {
        		value = null;
        		break;
        	}
        }
        return value;
    }
}
