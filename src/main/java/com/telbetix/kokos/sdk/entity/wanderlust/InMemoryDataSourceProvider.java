/*
 * Drains the whole iterator in the constructor into a HashMap keyed by the stripped key value,
 * then answers each get with one map lookup.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the slices in a map keyed by their key value, trailing blanks dropped.
 */
public class InMemoryDataSourceProvider extends DataSourceProvider {

    private final Map<String, EntitySlice> slices = new HashMap<>();

    public InMemoryDataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition,
            Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) {
        super(context, definition, iterator, oavKey, dao);
        while (iterator.hasNext()) {
            EntitySlice slice = iterator.next();
            Object key = slice.getOavs().get(oavKey);
            // Slices without the key OAV are dropped. When two slices share a key, the later one
            // replaces the earlier.
            if (key != null) {
                slices.put(key.toString().stripTrailing(), slice);
            }
        }
    }

    @Override
    public EntitySlice get(String valueOfKey) {
        // Gives null when no slice had that key. The argument is not stripped here, so it must
        // already match the stored form.
        return slices.get(valueOfKey);
    }
}
