/*
 * Converts entity attribute values to and from their flat cell strings by dispatching on the
 * definition's entity class, either to one of the shared converter instances or to the KS and KL
 * routines here. KS objects are written as key(value) pairs placed one after another. KL lists are
 * written as space-separated index(...) groups. Both are read back by recursing through
 * cellValueToValue. Dotted attribute paths can also be resolved, either on live values (fanning
 * out over lists into a FanOut) or on the definition tree.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.OavFieldAccessor;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityConverterManager {

    /**
     * Matched exactly with equals, while JL and D8 classes are matched by prefix.
     */
    private static final String KS = "KS";

    private static final String KL = "KL";

    /**
     * Single converter instances shared by every call of this class.
     */
    private static final JLConverter JL = new JLConverter();

    /**
     * Built with false, so a false value is written as a single space.
     */
    private static final V2SINOConverter V2SI = new V2SINOConverter(false);

    /**
     * Built with true, so a false value is written as "0".
     */
    private static final V2SINOConverter V2ON = new V2SINOConverter(true);

    private static final D8Converter D8 = new D8Converter();

    private static final DefaultDataTypeConverter defaultConverter = new DefaultDataTypeConverter();

    /**
     * Classes are tested in a fixed order: exact KS and KL first, then the JL prefix, the two
     * exact V2 classes and the D8 prefix, with the default converter for anything else. Only
     * EntityConverterException is caught, and it is replaced by a new one without the cause. Other
     * runtime exceptions, such as a NumberFormatException from a converter, pass through
     * unchanged. Because KS and KL recurse into this method, a nested failure ends up reported
     * with the outermost class.
     */
    public static String valueToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException {
        String entityClass = def.getEntityClass();
        try {
            // Null becomes an empty cell before any class check, so no converter ever receives
            // null here.
            if(value == null) {
                return "";
            }
            if(entityClass.equals(KS)) {
                return nestedObjectToCellValue(def, value);
            }
            if(entityClass.equals(KL)) {
                return nestedListToCellValue(def, value);
            }
            if(entityClass.startsWith("JL")) {
                return JL.valueToCellValue(def, value);
            }
            if(entityClass.equals("V2SI/NO") || entityClass.equals("V2ON/OFF")) {
                return getRightV2SINOConverter(entityClass).valueToCellValue(def, value);
            }
            if(entityClass.startsWith("D8")) {
                return D8.valueToCellValue(def,value);
            }
            return defaultConverter.valueToCellValue(def, value);
        } catch (EntityConverterException e) {
            throw new EntityConverterException("Value not supported for class %s".formatted(entityClass));
        }
    }

    /**
     * Mirrors valueToCellValue with the same dispatch order and exception rewriting, but a null
     * cell maps to a null value.
     */
    public static Object cellValueToValue(EntityOavDefinition def, Object telbetixValue) throws EntityConverterException {
        String entityClass = def.getEntityClass();
        try {
            if(telbetixValue == null) {
                return null;
            }
            if(entityClass.equals(KS)) {
                return cellValueToNestedObject(def, telbetixValue);
            }
            if(entityClass.equals(KL)) {
                return cellValueToNestedList(def, telbetixValue);
            }
            if(entityClass.startsWith("JL")) {
                return JL.cellValueToValue(def, telbetixValue);
            }
            if(entityClass.equals("V2SI/NO") || entityClass.equals("V2ON/OFF")) {
                return getRightV2SINOConverter(entityClass).cellValueToValue(def, telbetixValue);
            }
            if(entityClass.startsWith("D8")) {
                return D8.cellValueToValue(def, telbetixValue);
            }
            return defaultConverter.cellValueToValue(def, telbetixValue);
        } catch (EntityConverterException e) {
            throw new EntityConverterException("Value not supported for class %s".formatted(entityClass));
        }
    }

    /**
     * The raw string is split into key-to-raw-value pairs by RegexManager. Each pair is converted
     * recursively with its sub-definition, so nested KS, KL or JL values decode correctly. Keys
     * that have no sub-definition are silently dropped. A non-string input throws, and the caller
     * then rewrites that message.
     */
    private static Object cellValueToNestedObject(EntityOavDefinition def, Object telbetixValue) throws EntityConverterException {
        if (telbetixValue instanceof String raw) {
            java.util.Map<String, String> subRaw = RegexManager.parseKeyValueBetweenBrackets(raw);
            java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, String> entry : subRaw.entrySet()) {
                EntityOavDefinition subDef = def.getOavs().get(entry.getKey());
                if (subDef == null) continue;
                result.put(entry.getKey(), cellValueToValue(subDef, entry.getValue()));
            }
            return result;
        }
        throw new EntityConverterException("KS value must be a string");
    }

    private static Object cellValueToNestedList(EntityOavDefinition def, Object telbetixValue) throws EntityConverterException {
        if (telbetixValue instanceof String raw) {
            // A blank cell yields an empty list before any parsing, matching what
            // nestedListToCellValue writes for an empty list.
            if (raw.isBlank()) return new ArrayList<>();
            java.util.Map<String, String> indexedElements = RegexManager.parseKeyValueBetweenBrackets(raw);
            List<String> indicesInOrder = new ArrayList<>(indexedElements.keySet());
            // Keys are sorted numerically, not as text, so keys "0", "10" and "2" come out in the
            // order 0, 2, 10. Gaps in the indices simply close up. A non-numeric key throws a
            // NumberFormatException, which is not caught above.
            indicesInOrder.sort(java.util.Comparator.comparingInt(Integer::parseInt));
            List<Object> result = new ArrayList<>();
            for (String index : indicesInOrder) {
                // Each element is decoded as a KS-style object with the items definition directly,
                // so the class of the items is never dispatched on.
                result.add(cellValueToNestedObject(def.getItems(), indexedElements.get(index)));
            }
            return result;
        }
        throw new EntityConverterException("KL value must be a string");
    }

    /**
     * Iterates the definition's attributes rather than the value's keys, so any extra keys in the
     * value are ignored and the output follows the definition's order. A null sub-value is left
     * out entirely: for attributes a and b with b null, the result is only "a(...)".
     */
    private static String nestedObjectToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, EntityOavDefinition> subOav : def.getOavs().entrySet()) {
            Object subValue = readSubValue(value, subOav.getKey());
            if (subValue == null) continue;
            sb.append(subOav.getKey())
                    .append('(').append(valueToCellValue(subOav.getValue(), subValue)).append(')');
        }
        return sb.toString();
    }

    /**
     * Anything that is not a list, and an empty list, both give "". Elements are numbered from 0
     * and separated by one space, so two elements become "0(...) 1(...)", which
     * cellValueToNestedList reads back in index order.
     */
    private static String nestedListToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException {
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(i).append('(').append(nestedObjectToCellValue(def.getItems(), list.get(i))).append(')');
        }
        return sb.toString();
    }

    /**
     * Maps are read by key, and any other value goes through OavFieldAccessor. A missing field
     * comes back as null, which callers treat as absent.
     */
    public static Object readSubValue(Object value, String subId) {
        if (value instanceof java.util.Map<?, ?> map) {
            return map.get(subId);
        }
        return OavFieldAccessor.getValue(value, subId).orElse(null);
    }

    /**
     * Marker holding the values resolved on the elements of a list reached through a dotted path.
     */
    public record FanOut(List<Object> values) {}

    /**
     * Resolves a (possibly dotted) oav path on a context entity, fanning out on lists. Plain paths
     * (no dot) behave exactly like {@link EntityInterface#getOavValue(String)}.
     */
    public static Object resolveDottedValue(EntityInterface entity, String oavPath) {
        // Only the first segment is read from the entity, and the rest of the path is walked on
        // plain values by the private overload.
        int dot = oavPath.indexOf('.');
        if (dot < 0) {
            return entity.getOavValue(oavPath).orElse(null);
        }
        Object root = entity.getOavValue(oavPath.substring(0, dot)).orElse(null);
        return resolveDottedValue(root, oavPath.substring(dot + 1));
    }

    /**
     * A null anywhere along the path stops the walk with null. A list resolves the same remaining
     * path on every element, and nested FanOut results are flattened, so the result is always a
     * single-level list that keeps null entries. For example, "items.price" over two maps with
     * price 1 and 2 gives FanOut([1, 2]). A list reached at the final segment is returned as-is,
     * not wrapped.
     */
    private static Object resolveDottedValue(Object currentValue, String remainingPath) {
        if (currentValue == null) {
            return null;
        }
        if (currentValue instanceof List<?> list) {
            List<Object> results = new ArrayList<>();
            for (Object element : list) {
                Object resolved = resolveDottedValue(element, remainingPath);
                if (resolved instanceof FanOut fanOut) {
                    results.addAll(fanOut.values());
                } else {
                    results.add(resolved);
                }
            }
            return new FanOut(results);
        }
        int dot = remainingPath.indexOf('.');
        String segment = dot < 0 ? remainingPath : remainingPath.substring(0, dot);
        Object next = readSubValue(currentValue, segment);
        return dot < 0 ? next : resolveDottedValue(next, remainingPath.substring(dot + 1));
    }

    /**
     * Walks a dotted path in a resource definition tree and returns the definition of the leaf.
     * Returns null when the path does not resolve on the resource tree.
     */
    public static EntityOavDefinition resolveDottedDefinition(Map<String, EntityOavDefinition> topLevelOavs, String oavPath) {
        // Walks the path one segment at a time. When the current definition is KL, the walk first
        // steps into its items definition, so "lines.qty" looks up qty among the item attributes
        // of lines. It returns null as soon as a segment is missing or a KL definition has no
        // items.
        int dot = oavPath.indexOf('.');
        EntityOavDefinition current = topLevelOavs.get(dot < 0 ? oavPath : oavPath.substring(0, dot));
        String remainingPath = dot < 0 ? null : oavPath.substring(dot + 1);
        while (current != null && remainingPath != null) {
            EntityOavDefinition container = KL.equals(current.getEntityClass()) ? current.getItems() : current;
            if (container == null) {
                return null;
            }
            int nextDot = remainingPath.indexOf('.');
            String segment = nextDot < 0 ? remainingPath : remainingPath.substring(0, nextDot);
            current = container.getOavs().get(segment);
            remainingPath = nextDot < 0 ? null : remainingPath.substring(nextDot + 1);
        }
        return current;
    }

    /**
     * The callers test the same two strings beforehand, so they never reach the exception.
     */
    private static V2SINOConverter getRightV2SINOConverter(String entityClass) {
        if (entityClass.equals("V2SI/NO" )) {
            return V2SI;
        }
        if(entityClass.equals("V2ON/OFF")) {
            return V2ON;
        }
        throw new IllegalArgumentException("Unsupported entity class for V2SINOConverter: " + entityClass);
    }

}
