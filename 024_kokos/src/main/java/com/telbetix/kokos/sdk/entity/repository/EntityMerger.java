package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;

import java.util.Set;

/** Helper responsible for merging entity payloads during update operations. */
public final class EntityMerger {

  private EntityMerger() {
    // Utility class
  }

  /**
   * Merges the incoming {@code source} entity into {@code target} according to the provided update
   * strategy.
   */
  public static <T extends EntityInterface> void mergeForUpdate(
      EntityRepositoryContext context, String id, T target, T source, UpdateStrategy strategy)
      throws RepositoryException {
    // The definition is resolved first because the id check and both strategies depend on it.
    EntityDefinition definition = resolveDefinition(context, target);
    // The id check runs before any field is copied, so a mismatched id leaves target unchanged.
    validateIdInvariant(source, definition, id);
    switch (strategy) {
      case PATCH -> patch(target, source, context, definition);
      case REPLACE -> replace(target, source, definition);
      // Only reached if another constant is added to UpdateStrategy and not handled here.
      default -> throw new RepositoryException("Unsupported update strategy " + strategy);
    }
  }

  private static EntityDefinition resolveDefinition(EntityRepositoryContext context, EntityInterface entity)
      throws RepositoryException {
    // A missing context or entity class stops the merge before any definition lookup.
    if (context == null || context.getEntityClass() == null) {
      throw new RepositoryException("Entity class is required in repository context to merge entities");
    }
    return entity.getEntityDefinition(context.getEntityClass());
  }

  private static void validateIdInvariant(EntityInterface source, EntityDefinition definition, String id)
      throws RepositoryException {
    String idOav = definition.getIdOav();
    // With no id OAV defined there is nothing to protect, so any payload passes.
    if (idOav == null) {
      return;
    }
    // An absent id in source is accepted; only a value that is present and differs is rejected.
    source.getOavValue(idOav).ifPresent(value -> {
      // The value is compared as text, so a numeric id of 5 matches the string "5".
      if (!id.equals(String.valueOf(value))) {
        throw new IllegalArgumentException("Entity id cannot change during update");
      }
    });
  }

  /**
   * Applies only the OAV values provided in the update context, or every defined OAV when none is
   * provided, leaving all other fields untouched.
   */
  private static <T extends EntityInterface> void patch(T target, T source, EntityRepositoryContext context, EntityDefinition definition) {
    String idOav = definition.getIdOav();
    // An empty or null scope widens the patch to every defined OAV, not to none.
    Set<String> updateScope = context.getUpdatedOavs() == null || context.getUpdatedOavs().isEmpty()
        ? definition.getOavDefinitions().keySet()
        : context.getUpdatedOavs();
    for (String oavId : updateScope) {
      // The id OAV is never overwritten, and names the definition does not know are silently
      // ignored.
      if (oavId.equals(idOav) || !definition.getOavDefinitions().containsKey(oavId)) {
        continue;
      }
      // OAVs missing from source keep their current target value, unlike REPLACE.
      source.getOavValue(oavId).ifPresent(value -> target.setOavValue(oavId, value));
    }
  }

  /**
   * Replaces the entire entity contents with the payload provided by the client. Any OAV not present
   * in the source is reset to {@code null}.
   */
  private static <T extends EntityInterface> void replace(T target, T source, EntityDefinition definition) {
    String idOav = definition.getIdOav();
    // Every defined OAV except the id is written, so absent values become null on target.
    for (String oavId : definition.getOavDefinitions().keySet()) {
      if (oavId.equals(idOav)) {
        continue;
      }
      target.setOavValue(oavId, source.getOavValue(oavId).orElse(null));
    }
  }
}
