/*
 * Produces entities lazily from a master stream of slices. For each master slice, every provider
 * named by one of its OAV values may add a slice of its own. EntityBuilderManager merges these
 * slices into one entity. When slice filters are on, entities that fail the context's raw filters
 * are skipped. The hasNext and next methods share the pending field, which hasNext fills and next
 * clears. next applies the context's projection before it returns the entity.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.dao.DataSourceProvider;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityIterator implements Iterator<Entity> {
	private static final Logger LOGGER = LoggerFactory.getLogger(EntityIterator.class.getName());

    private final EntityDefinition def;
    private final Iterator<EntitySlice> masterIterator;
    private final List<DataSourceProvider> providers;
    private final EntityContext entityContext;
    private boolean hasFiltersOnSlices;
    /**
     * Holds the entity that hasNext has fetched and next has not yet returned. It is stored
     * unprojected, and null means nothing is pending.
     */
    private Entity next;

    public EntityIterator(EntityDefinition def, Iterator<EntitySlice> masterIterator, List<DataSourceProvider> providers, EntityContext entityContext, boolean hasFiltersOnSlices) {
        this.def = def;
        this.masterIterator = masterIterator;
        this.providers = providers;
        this.entityContext = entityContext;
        
        this.hasFiltersOnSlices = hasFiltersOnSlices;
    }

    /**
     * Advances the underlying iterator only when no entity is pending, so calling hasNext twice
     * without next does not skip an entity.
     */
    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        // The flag is fixed at construction, so the same fetch path is used for the whole
        // iteration.
        if (hasFiltersOnSlices) {
            next = getFilteredNextEntity();
        } else {
            next = getNotFilteredNextEntity();
        }

        if (next != null) {
            return true;
        }

        return false;
    }

    @Override
    public Entity next() {
        // Returns what the last hasNext call fetched, fetching it first if needed.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Entity entity = next;
        next = null;
        // Projection happens only here, after filtering, so the filters still see every OAV of the
        // entity.
        return projectOavs(entity);
    }

    private Entity getFilteredNextEntity() {
        Entity entity = getNotFilteredNextEntity();

        // A single call may use up many master slices while skipping non-matching entities. It
        // returns null only when the master iterator is exhausted.
        while (entity != null && !EntityFilterManager.match(entity, entityContext.getRawFilters())) {
            entity = getNotFilteredNextEntity();
        }

        return entity;
    }
    
    private Entity getNotFilteredNextEntity() {
        if (masterIterator.hasNext()) {
            List<EntitySlice> slices = new ArrayList<>();

            EntitySlice slice = masterIterator.next();
            slices.add(slice);

            for (DataSourceProvider p : providers) {
                // A provider is skipped when the master slice has no OAV under its key or that
                // OAV's value is null.
                if (slice.getOavs().get(p.getOavKey()) == null || slice.getOavs().get(p.getOavKey()).getValue() == null) {
                    continue;
                }
                EntitySlice s = null;
                try {
                    // Only trailing whitespace is stripped, so "AB12  " becomes "AB12" while
                    // leading spaces stay. Any exception from the provider is rethrown unchecked.
                    String code = slice.getOavs().get(p.getOavKey()).getValue().toString().replaceAll("\\s+$", "");
                    s = p.get(code);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (s != null) {
                    slices.add(s);
                }
            }

            // The master slice is always first in the list, followed by provider slices in
            // provider order.
            return EntityBuilderManager.createEntity(def, slices);
        }

        // Null tells hasNext that the source is exhausted.
        return null;
    }

    /**
     * Apply current projection (if any) to returned entities
     *
     * @param entity {@link Entity} to project
     * @return a projected {@link Entity}
     */
    private Entity projectOavs(Entity entity) {
        List<ProjectionModel> projectOavs = entityContext != null ? entityContext.getProjectionOavs() : null;

        // Projection edits the entity's OAV map in place. With only included keys, everything else
        // is dropped. With only excluded keys, those are removed. When both sets are empty or both
        // are filled, the map is left unchanged.
        if ((entityContext != null) && (projectOavs != null)) {
            Set<String> includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            Set<String> excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);

            if ((!includedOavsSet.isEmpty()) && (excludedOavsSet.isEmpty())) {
                entity.getOavs().keySet().retainAll(includedOavsSet);

            } else if ((includedOavsSet.isEmpty()) && (!excludedOavsSet.isEmpty())) {
                entity.getOavs().keySet().removeAll(excludedOavsSet);
            }
        }

        return entity;
    }
}
