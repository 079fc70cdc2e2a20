/*
 * Both getValue and setValue check the holder in the same order: Map first, then EntityInterface,
 * then reflection. The reflective path goes through findField, which searches up the superclass
 * chain and prefers a field annotated with the OAV id over one that only has that name. deepCopy
 * rebuilds nested maps and lists, so changing the copy's maps or lists leaves the original's
 * untouched.
 */
package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads and writes the sub-OAVs of a nested value: a Map by key, an entity through its OAVs, any
 * other object through its field annotated with that OAV id, or else named so.
 */
public final class OavFieldAccessor {

    private OavFieldAccessor() {
    }

    /**
     * Empty in every case where no value can be read: a null holder, a missing key, no matching
     * field, or an inaccessible field. A key mapped to null also gives empty, so absent and null
     * look the same to callers.
     */
    public static Optional<Object> getValue(Object container, String oavId) {
        if (container == null) {
            return Optional.empty();
        }
        if (container instanceof Map<?, ?> map) {
            return Optional.ofNullable(map.get(oavId));
        }
        if (container instanceof EntityInterface entity) {
            return entity.getOavValue(oavId);
        }
        Field field = findField(container.getClass(), oavId);
        if (field == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(field.get(container));
        } catch (IllegalAccessException e) {
            return Optional.empty();
        }
    }

    @SuppressWarnings("unchecked")
    public static void setValue(Object container, String oavId, Object value) {
        // The cast is unchecked, so any Map takes the String key whatever its declared key type.
        if (container instanceof Map<?, ?> map) {
            ((Map<String, Object>) map).put(oavId, value);
        } else if (container instanceof EntityInterface entity) {
            entity.setOavValue(oavId, value);
        } else if (container != null) {
            Field field = findField(container.getClass(), oavId);
            if (field != null) {
                try {
                    field.set(container, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot set OAV " + oavId + " on " + container.getClass().getName(), e);
                }
            }
        }
    }

    /** Copies maps and lists, recursively; any other value is shared. */
    public static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, element) -> copy.put(key, deepCopy(element)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(element -> copy.add(deepCopy(element)));
            return copy;
        }
        return value;
    }

    /**
     * Stops before Object. An annotated match returns at once, even from a superclass, while a
     * name match is only remembered, the first found from the subclass up. For example, a subclass
     * field named A01 and a superclass field annotated with id A01 give the superclass field.
     * setAccessible lets get and set reach private fields.
     */
    private static Field findField(Class<?> type, String oavId) {
        Field byName = null;
        for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                TelbetixOav oav = field.getAnnotation(TelbetixOav.class);
                if (oav != null && oav.id().equals(oavId)) {
                    field.setAccessible(true);
                    return field;
                }
                if (byName == null && field.getName().equals(oavId)) {
                    byName = field;
                }
            }
        }
        if (byName != null) {
            byName.setAccessible(true);
        }
        return byName;
    }
}
