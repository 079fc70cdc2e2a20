package com.telbetix.kokos.sdk.entity.wanderlust.utils;

import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

/**
 * Static helpers on entity classes and OAV definitions.
 */
public final class EntityUtils {

    private EntityUtils() {
    }

    /**
     * Tells if an OAV holds an entity: its class is set and not blank.
     */
    public static boolean isEntity(EntityOavDefinition oav) {
        return oav.getEntityClass() != null && !oav.getEntityClass().isBlank();
    }

    /**
     * The entity class without the characters a file name can't hold, e.g. "A/B.C" gives "ABC"; a
     * class starting with "**" gives "__". Used for definition file names and GraphQL type names.
     */
    public static String getFilesystemType(String entityClass) {
        String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        if (entityType.equals("**")) {
            return "__";
        }
        return entityClass.replaceAll("[\\\\/:*?\".<>|§]", "");
    }
}
