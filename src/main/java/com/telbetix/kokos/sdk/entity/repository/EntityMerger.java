/*
 * Applies an update's source entity onto the stored target entity in place. mergeForUpdate
 * resolves the entity definition from the context, checks that the source does not carry a
 * different id, then runs patch or replace according to the options' strategy. Patch copies only
 * the source values that are present, merging nested values of KS-class OAVs field by field.
 * Replace overwrites every defined non-id OAV. Neither path writes the target's id OAV.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.OavFieldAccessor;

import java.util.Map;
import java.util.Set;

/**
 * Merges incoming entities into existing entities before they are saved.
 * Identity is supplied separately when needed; input IDs are ignored during merge.
 */
public final class EntityMerger {
    /**
     * Entity class name marking an OAV whose value is merged field by field instead of being
     * replaced.
     */
    private static final String KS = "KS";

    private EntityMerger() {
    }

    public static <T extends EntityInterface> void mergeForUpdate(
            EntityRepositoryContext context,
            Object id,
            T target,
            T source,
            UpdateOptions options
    ) throws RepositoryException {
        EntityDefinition definition = resolveDefinition(context, target);
        // The id check runs before any write, so a rejected update leaves the target unchanged.
        validateIdInvariant(source, definition, id);

        switch (options.getStrategy()) {
            case PATCH -> patch(target, source, options, definition);
            case REPLACE -> replace(target, source, definition);
            default -> throw new RepositoryException("Unsupported update strategy " + options.getStrategy());
        }
    }

    private static EntityDefinition resolveDefinition(
            EntityRepositoryContext context,
            EntityInterface entity
    ) throws RepositoryException {
        if (context == null || context.getEntityClass() == null) {
            throw new RepositoryException("Entity class is required in repository context to merge entities");
        }
        return entity.getEntityDefinition(context.getEntityClass(), context.getExecutionContext());
    }

    private static void validateIdInvariant(
            EntityInterface source,
            EntityDefinition definition,
            Object id
    ) throws RepositoryException {
        String idOav = definition.getIdOav();
        if (idOav == null) {
            return;
        }

        // An absent source id passes; a present one must match the given id by string form, so id
        // 5 and "5" are equal. A mismatch is raised as IllegalArgumentException, not
        // RepositoryException.
        source.getOavValue(idOav).ifPresent(value -> {
            if (!String.valueOf(id).equals(String.valueOf(value))) {
                throw new IllegalArgumentException("Entity id cannot change during update");
            }
        });
    }

    private static <T extends EntityInterface> void patch(
            T target,
            T source,
            UpdateOptions options,
            EntityDefinition definition
    ) {
        String idOav = definition.getIdOav();
        Set<String> requestedScope = options.getUpdatedOavs();
        // An empty requested scope means every defined OAV. The id OAV and any scope entries the
        // definition does not know are skipped silently.
        Set<String> updateScope = requestedScope.isEmpty() ? definition.getOavs().keySet() : requestedScope;
        for (String oavId : updateScope) {
            if (oavId.equals(idOav) || !definition.getOavs().containsKey(oavId)) {
                continue;
            }

            EntityOavDefinition oavDefinition = definition.getOavs().get(oavId);
            // Only values present in the source are written; an absent source value leaves the
            // target's value as it was.
            source.getOavValue(oavId).ifPresent(value -> {
                Object existing = target.getOavValue(oavId).orElse(null);
                target.setOavValue(oavId, mergeValue(oavDefinition, existing, value));
            });
        }
    }

    private static <T extends EntityInterface> void replace(
            T target,
            T source,
            EntityDefinition definition
    ) {
        String idOav = definition.getIdOav();
        for (String oavId : definition.getOavs().keySet()) {
            if (oavId.equals(idOav)) {
                continue;
            }
            // An OAV absent from the source is set to null on the target, so replace clears
            // whatever the source leaves out.
            target.setOavValue(oavId, OavFieldAccessor.deepCopy(source.getOavValue(oavId).orElse(null)));
        }
    }

    private static Object mergeValue(
            EntityOavDefinition oavDefinition,
            Object existing,
            Object value
    ) {
        // A KS value is merged into the existing object in place, sub-OAV by sub-OAV, recursing
        // for nested KS values, and that same object is returned. When there is no existing value,
        // or the OAV has another class, the incoming value goes through OavFieldAccessor.deepCopy
        // instead.
        if (KS.equals(oavDefinition.getEntityClass()) && existing != null) {
            for (Map.Entry<String, EntityOavDefinition> subOav: oavDefinition.getOavs().entrySet()) {
                String subId = subOav.getKey();
                OavFieldAccessor.getValue(value, subId).ifPresent(subValue -> {
                    Object subExisting = OavFieldAccessor.getValue(existing, subId).orElse(null);
                    OavFieldAccessor.setValue(existing, subId, mergeValue(subOav.getValue(), subExisting, subValue));
                });
            }
            return existing;
        }
        return OavFieldAccessor.deepCopy(value);
    }
}
