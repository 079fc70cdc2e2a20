package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;

import java.util.List;

public final class EntityBuilderManager {

    private EntityBuilderManager() {
    }

    /**
     * Joins the slices, in list order, into one entity of the definition's class: a later slice's
     * value replaces an earlier one's for the same OAV; null slices are skipped. Trailing blanks of
     * string values are dropped.
     */
    public static Entity createEntity(WanderlustEntityDefinition definition, List<EntitySlice> slices) {
        Entity entity = new Entity();
        entity.setEntityClass(definition.getEntityClass());
        for (EntitySlice slice : slices) {
            if (slice == null) {
                continue;
            }
            // Changes the slice's own map, so the caller's slices are stripped as well.
            slice.getOavs().replaceAll((key, value) -> value instanceof String string ? string.stripTrailing() : value);
            // The master slice comes first, so a provider's value overrides the master's value for
            // a shared OAV.
            entity.getOavs().putAll(slice.getOavs());
        }
        return entity;
    }
}
