/*
 * Holds one entity's class name and its OAV values, in insertion order, keyed by string.
 * Definition lookups go through the static WanderlustEntityDefinitionManager. getEntityDefinitions
 * and getDefinition wrap any exception in a RepositoryException with the same message and cause,
 * while splitDefinition passes exceptions through unchanged.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustEntityDefinitionManager;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Entity implements EntityInterface {

    private String entityClass;
    private LinkedHashMap<String,Object> oavs = new LinkedHashMap<>();

    /**
     * Returns empty both when the key is absent and when it maps to null, since LinkedHashMap.get
     * gives null in both cases.
     */
    public Optional<Object> getOavValue(String oavKey) {
        return Optional.ofNullable(oavs.get(oavKey));
    }

    /**
     * Re-putting an existing key replaces its value but keeps its original position in the
     * iteration order.
     */
    public void setOavValue(String oavKey, Object oavValue) {
        this.oavs.put(oavKey, oavValue);
    }

    /**
     * Uses the entityClass argument, not this object's own entityClass field.
     */
    public EntityDefinition getEntityDefinition(String entityClass, ExecutionContext context) throws RepositoryException {
        return getDefinition(entityClass, context);
    }

    /**
     * Returns a new list, so adding or removing elements does not change the manager's map, though
     * the definitions in it are the same objects.
     */
    public List<EntityDefinition> getEntityDefinitions(ExecutionContext context) throws RepositoryException {
        try {
            return new ArrayList<>(WanderlustEntityDefinitionManager.getDefinitions(context).values());
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    public static WanderlustEntityDefinition getDefinition(String entityClass, ExecutionContext context) throws RepositoryException {
        try {
            return WanderlustEntityDefinitionManager.getDefinition(entityClass, context);
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Returns the live map, so changes made through it are seen by getOavValue and setOavValue.
     */
    public LinkedHashMap<String,Object> getOavs() {
        return oavs;
    }

    public void setOavs(LinkedHashMap<String,Object> oavs) {
        this.oavs = oavs;
    }

    /**
     * Unlike getDefinition, any exception from the manager reaches the caller as it is.
     */
    public static Map<String,WanderlustEntitySliceDefinition> splitDefinition(WanderlustEntityDefinition def, ExecutionContext context) throws Exception {
        return WanderlustEntityDefinitionManager.split(def, context);
    }

}
