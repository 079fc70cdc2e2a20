package com.telbetix.kokos.service.utils;

import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.KokosEntity;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.exception.RepositoryNotFoundException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Static support utilities for entity services.
 */
public final class EntityServiceSupport {

  private EntityServiceSupport() {}

  /** Holds the resolved type / parameter / code triple derived from a FunObject. */
  public record ResolvedObj(String type, String parameter, String code) {}

  /**
   * Extracts a (type, parameter, code) triple from an incoming {@link FunObject}.
   *
   * <p>When the object type is {@link EntityServiceConstants#TYPE_OG} the K field holds a
   * type/parameter pair, which is parsed and returned with a blank code. For every other type the
   * fields are returned as-is.
   *
   * @param obj incoming FunObject
   * @return resolved (type, parameter, code) triple
   */
  public static ResolvedObj resolveTypeParameterCode(FunObject obj) {
    // For an OG object the code K is itself an encoded type/parameter pair, so the outer P is
    // ignored and the returned code is blank.
    if (EntityServiceConstants.TYPE_OG.equals(obj.getT())) {
      TelbetixDataObj tp = TelbetixDataObj.fromTp(obj.getK());
      return new ResolvedObj(tp.getT(), tp.getP(), EntityServiceConstants.EMPTY);
    } else {
      return new ResolvedObj(obj.getT(), obj.getP(), obj.getK());
    }
  }

  /**
   * Resolves the entity class registered for the given (type, parameter) pair.
   *
   * @throws RepositoryNotFoundException if no entity class matches
   */
  public static Class<? extends AbstractEntity> resolveEntityClass(
      String entityType, String entityParameter) {
    // The first registered class whose KokosEntity type and parameter both match exactly wins. If
    // several classes match, the result depends on the registry's iteration order. Classes without
    // the annotation are skipped.
    return EntityManager.getInstance()
        .getRegisteredEntityClasses()
        .stream()
        .filter(
            cls -> {
              KokosEntity ann = cls.getAnnotation(KokosEntity.class);
              return ann != null
                  && ann.type().equals(entityType)
                  && ann.parameter().equals(entityParameter);
            })
        .findFirst()
        .orElseThrow(() -> new RepositoryNotFoundException(entityType + entityParameter));
  }

  /**
   * Returns the fields of {@code entityClass} and its superclasses below {@link AbstractEntity}
   * that carry the {@link TelbetixOav} annotation. When {@code includeId} is false any field also
   * annotated with {@link Id} is excluded.
   */
  public static List<Field> getOavFields(
      Class<? extends AbstractEntity> entityClass, boolean includeId) {
    List<Field> result = new ArrayList<>();
    // Walks up the hierarchy and stops before AbstractEntity, so its own fields are never
    // included. Subclass fields come before superclass fields. Within one class, getDeclaredFields
    // gives no guaranteed order.
    for (Class<?> cursor = entityClass;
        cursor != null && cursor != AbstractEntity.class;
        cursor = cursor.getSuperclass()) {
      for (Field field : cursor.getDeclaredFields()) {
        if (field.isAnnotationPresent(TelbetixOav.class)
            && (includeId || !field.isAnnotationPresent(Id.class))) {
          result.add(field);
        }
      }
    }
    return result;
  }

  /** Returns the OAV id assigned to the {@link Id}-annotated field, or {@link EntityServiceConstants#DEFAULT_ID_OAV} when none is present. */
  public static String getIdOav(List<Field> oavFields) {
    // When more than one field carries Id, the first in getOavFields order decides. Such a field
    // is assumed to also carry TelbetixOav, since only those fields come from getOavFields. If the
    // list was built with includeId false, this always falls back to the default.
    for (Field field : oavFields) {
      if (field.isAnnotationPresent(Id.class)) {
        return field.getAnnotation(TelbetixOav.class).id();
      }
    }
    return EntityServiceConstants.DEFAULT_ID_OAV;
  }

  /** True when the field is annotated with {@link Id} or its OAV id equals {@code idOav}. */
  public static boolean isIdField(Field field, TelbetixOav telbetixOav, String idOav) {
    // A field counts as the id when it carries Id or when its OAV id matches, so the default "K01"
    // can also mark a non-Id field as the id.
    return field.isAnnotationPresent(Id.class) || telbetixOav.id().equals(idOav);
  }

  /** Reads the field value from the entity, returning {@link EntityServiceConstants#EMPTY} for null or inaccessible fields. */
  public static String readFieldValue(Field field, AbstractEntity entity) {
    try {
      // Needed so that private entity fields can be read. Null and an access failure both come
      // back as the empty string, so callers cannot tell them apart from a real empty value.
      field.setAccessible(true);
      Object rawValue = field.get(entity);
      return rawValue != null ? rawValue.toString() : EntityServiceConstants.EMPTY;
    } catch (IllegalAccessException e) {
      return EntityServiceConstants.EMPTY;
    }
  }
}
