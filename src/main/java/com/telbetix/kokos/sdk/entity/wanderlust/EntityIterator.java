/*
 * Entities are built lazily, one per call. hasNext follows the master iterator, and each next()
 * asks the providers, in list order, for their matching slice and passes master plus matches to
 * EntityBuilderManager.createEntity. Because later slices overwrite earlier ones there, a
 * provider's OAV replaces the master's OAV of the same name, and a later provider wins over an
 * earlier one.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds one entity per master slice, joining to it the slice that each provider holds under the
 * master's value of the provider's key OAV.
 */
public class EntityIterator implements Iterator<Entity> {

    private final WanderlustEntityDefinition definition;
    private final Iterator<EntitySlice> masterIterator;
    private final List<DataSourceProvider> providers;

    public EntityIterator(WanderlustEntityDefinition definition, Iterator<EntitySlice> masterIterator,
            List<DataSourceProvider> providers) {
        this.definition = definition;
        this.masterIterator = masterIterator;
        this.providers = providers;
    }

    @Override
    public boolean hasNext() {
        return masterIterator.hasNext();
    }

    @Override
    public Entity next() {
        EntitySlice master = masterIterator.next();
        List<EntitySlice> slices = new ArrayList<>();
        slices.add(master);
        for (DataSourceProvider provider : providers) {
            Object key = master.getOavs().get(provider.getOavKey());
            // A master without the provider's key OAV just skips that provider.
            if (key == null) {
                continue;
            }
            try {
                // Trailing blanks are stripped, as the providers do when storing, so a master
                // value "A01  " finds the slice kept under "A01".
                EntitySlice slice = provider.get(key.toString().stripTrailing());
                if (slice != null) {
                    slices.add(slice);
                }
            } catch (Exception e) {
                // Iterator.next cannot throw checked exceptions, so provider failures are wrapped
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return EntityBuilderManager.createEntity(definition, slices);
    }
}
