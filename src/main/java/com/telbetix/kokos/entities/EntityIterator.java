package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.dao.DataSourceProvider;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Lazily builds entities from master slices, joining extra slices from providers and applying
 * optional in-memory filters and projections.
 */
public class EntityIterator implements Iterator<Entity> {

    private final EntityDefinition def;
    private final Iterator<EntitySlice> masterIterator;
    private final List<DataSourceProvider> providers;
    private final EntityContext entityContext;
    private final boolean hasFiltersOnSlices;

    private Entity lookahead;
    private boolean hasLookahead;

    /**
     * Contains the list of OAV codes which have null values, of the
     * slice from which lookahead has been created
     **/
    private Set<String> lookaheadNullOavs;
    /**
     * Contains the list of OAV codes which have null values, of the
     * slice from which the last returned entity has been created
     **/
    private Set<String> lastReturnedNullOavs;

    /**
     * @param def                Entity definition
     * @param masterIterator     Entity Slice iterator
     * @param providers          List of possible slice providers
     * @param entityContext      Entity context
     * @param hasFiltersOnSlices Has filters over slices
     */
    public EntityIterator(EntityDefinition def, Iterator<EntitySlice> masterIterator,
            List<DataSourceProvider> providers, EntityContext entityContext, boolean hasFiltersOnSlices) {
        this.def = def;
        this.masterIterator = masterIterator;
        this.providers = providers;
        this.entityContext = entityContext;
        this.hasFiltersOnSlices = hasFiltersOnSlices;
    }

    @Override
    public boolean hasNext() {

        // Computes at most one lookahead per element, so repeated hasNext() calls do not consume
        // master slices.
        if (!hasLookahead) {
            lookahead = hasFiltersOnSlices ? getFilteredNextEntity() : getNotFilteredNextEntity();
            hasLookahead = true;
        }

        /* If lookahead == null, we have no more elements */
        return lookahead != null;
    }

    @Override
    public Entity next() {

        // next() works without a prior hasNext(); it fetches the lookahead itself and throws once
        // the master iterator is exhausted.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        Entity nextEntity = lookahead;
        // Null OAV codes follow the entity just returned, not the already-computed lookahead,
        // which may belong to the next slice.
        lastReturnedNullOavs = lookaheadNullOavs;
        lookahead = null;
        hasLookahead = false;

        return projectOavs(nextEntity);
    }

    /**
     * Returns the null OAV set of the master slice behind the last next() result; null before any
     * next().
     */
    public Set<String> getLastReturnedNullOavs() {
        return lastReturnedNullOavs;
    }

    /**
     * Skips entities failing the context filters; one call may read many master slices, and
     * returns null once they run out.
     */
    private Entity getFilteredNextEntity() {
        Entity entity = getNotFilteredNextEntity();
        while (entity != null) {
            if (EntityFilterManager.match(entity, entityContext.getRawFilters())) {
                return entity;
            } else {
                entity = getNotFilteredNextEntity();
            }
        }
        return null;
    }

    private Entity getNotFilteredNextEntity() {
        if (masterIterator.hasNext()) {
            List<EntitySlice> slices = new ArrayList<>();
            EntitySlice slice = masterIterator.next();
            // Recorded here so the set matches the lookahead entity being built.
            lookaheadNullOavs = slice.getNullOavs();
            slices.add(slice);
            // A provider contributes only when the master slice has a non-null value under that
            // provider's key; the value, with trailing blanks removed, is the code looked up.
            for (DataSourceProvider p : providers) {
                if (slice.getOavs().get(p.getOavKey()) == null || slice.getOavs().get(p.getOavKey()).getValue() == null) {
                    continue;
                }
                EntitySlice s;
                try {
                    String code = slice.getOavs().get(p.getOavKey()).getValue().toString().stripTrailing();
                    s = p.get(code);
                } catch (Exception e) {
                    // Provider failures are wrapped unchecked because Iterator methods cannot
                    // throw checked exceptions.
                    throw new RuntimeException(e);
                }
                if (s != null) {
                    slices.add(s);
                }
            }
            // The master slice is first in the list, so provider slices override its values for
            // the same keys.
            return EntityBuilderManager.createEntity(def, slices);
        } else {
            return null;
        }
    }

    /**
     * Changes the entity's own map. Projections are applied only when purely inclusive or purely
     * exclusive; a mix of both leaves every OAV in place.
     */
    private Entity projectOavs(Entity entity) {
        List<ProjectionModel> projectOavs = entityContext != null ? entityContext.getProjectionOavs() : null;
        if (projectOavs != null) {
            Set<String> includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            Set<String> excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
            // If we have include projections and no exclusion ones, we retain only
            // those who are included
            if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
                entity.getOavs().keySet().retainAll(includedOavsSet);
            } else if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) // If we have exclude projections and
                                                                                // no inclusion ones, we remove only
                                                                                // those who are excluded
            {
                entity.getOavs().keySet().removeAll(excludedOavsSet);
            }
        }
        return entity;
    }
}
