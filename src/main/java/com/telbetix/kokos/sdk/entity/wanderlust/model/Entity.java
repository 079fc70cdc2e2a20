/*
 * Holds one entity's class name and its attribute values, keyed by name in an insertion-ordered
 * map. Definition lookups and splitting are passed to WanderlustEntityDefinitionManager, and any
 * exception from a lookup is rethrown as a RepositoryException that keeps the original message and
 * cause.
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

public class Entity
    implements
        EntityInterface {

  private String entityClass;
  /**
   * Insertion order is kept, so attributes come back in the order they were first set; setting an
   * existing key again keeps its place.
   */
  private LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();

  @Override
  public Optional<Object> getOavValue(String oavKey) {
    // Empty both when the key is absent and when it is mapped to null, so callers cannot tell
    // these cases apart.
    return Optional.ofNullable(oavs.get(oavKey));
  }

  @Override
  public void setOavValue(String oavKey, Object oavValue) {
    oavs.put(oavKey, oavValue);
  }

  @Override
  public EntityDefinition getEntityDefinition(String entityClass, ExecutionContext context)
      throws RepositoryException {
    return getDefinition(entityClass, context);
  }

  @Override
  public List<EntityDefinition> getEntityDefinitions(ExecutionContext context)
      throws RepositoryException {
    try {
      // The manager's map values are copied into a new list, so the caller can change the list
      // without touching that map.
      return new ArrayList<>(WanderlustEntityDefinitionManager.getDefinitions(context).values());
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  public static WanderlustEntityDefinition getDefinition(String entityClass,
      ExecutionContext context) throws RepositoryException {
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

  public LinkedHashMap<String, Object> getOavs() {
    return oavs;
  }

  public void setOavs(LinkedHashMap<String, Object> oavs) {
    this.oavs = oavs;
  }

  /**
   * Unlike the lookups above, exceptions from split reach the caller unwrapped.
   */
  public static Map<String, WanderlustEntitySliceDefinition> splitDefinition(WanderlustEntityDefinition def,
      ExecutionContext context) throws Exception {
    return WanderlustEntityDefinitionManager.split(def, context);
  }

}
