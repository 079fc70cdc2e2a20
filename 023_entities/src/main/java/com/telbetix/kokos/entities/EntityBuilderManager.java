/*
 * Merges a list of entity slices into one Entity, taking the entity class from the definition and
 * copying every non-null slice's OAV values into the entity's own OAV map.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityDefinition;

import java.util.List;

public class EntityBuilderManager {
    public static Entity createEntity(WanderlustEntityDefinition entityDefinition, final List<EntitySlice> slices) {
        Entity e = new Entity();
        e.setEntityClass(entityDefinition.getEntityClass());
        for (EntitySlice es : slices) {
            if (es == null) {
                continue;
            }
            // Trailing whitespace is stripped from String values in the slice's own map, so the
            // caller's slice is changed too; values of other types pass through unchanged.
            es.getOavs().replaceAll((key, value) -> value instanceof String string ? string.stripTrailing() : value);
            // Later slices win: if two slices carry the same OAV code, the value from the slice
            // further down the list overwrites the earlier one.
            e.getOavs().putAll(es.getOavs());
        }
        return e;
    }
}
