package com.telbetix.kokos.service.murunt_01;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that drop properties from a JSON document by key anywhere in the tree or by a
 * dot-separated path from the root.
 */
public class JsonFilter {

    /**
     * Removes all occurrences of the specified properties from a JSON object.
     * <p>
     *     If the property starts with a dot the method assumes that you 
     *     are indicating a complete hierarchical path to the property that 
     *     you want to remove.
     * <p>
     * @param jsonString the JSON string to be filtered
     * @param propertiesToExclude properties to exclude
     * @return a representation in JSON string format without the property to exclude
     */
    public static String excludeProperties(String jsonString, Collection<String> propertiesToExclude) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);
            // Only an object root is handled; arrays and scalars at the root are rejected before
            // any removal is attempted.
            if (!(rootNode instanceof ObjectNode)) {
                throw new UnsupportedOperationException("Not implemented yet");
            }
            for (String propertyToExclude : propertiesToExclude) {
                // A leading dot marks a full path: ".a.b.c" becomes the segments [a, b, c] and
                // only that path from the root is removed.
                if (propertyToExclude.startsWith(".")) {
                    removeByPath(rootNode, Arrays.asList(propertyToExclude.substring(1).split("\\.")));
                } else if (propertyToExclude.contains(".")) {
                    throw new IllegalArgumentException(String.format("Property to exclude '%s' is invalid because mustn't contain dot", propertyToExclude));
                } else {
                    removeAllByKey(rootNode, propertyToExclude);
                }
            }
            return objectMapper.writer().writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private static void removeByPath(JsonNode parentNode, List<String> propertiesToExclude) {
        // A single segment removes a direct child of the node; longer paths walk down from index
        // 0.
        if (propertiesToExclude.size() > 1) {
            removeNestedProperty(parentNode, propertiesToExclude, 0);
        } else if (parentNode.isObject()) {
            ((ObjectNode) parentNode).remove(propertiesToExclude.getFirst());
        }
    }

    private static void removeAllByKey(JsonNode parentNode, String propertyToExclude) {
        // Recursion also reaches arrays, scalars and missing nodes, whose field iterators are
        // empty, so those calls do nothing.
        Iterator<Map.Entry<String, JsonNode>> fields = parentNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            if (entry.getKey().equals(propertyToExclude)) { // current key == key to exclude?
                if (parentNode.isObject()) {
                    // remove through the iterator so the remaining siblings are still visited
                    fields.remove();
                }
            } else {
                if (parentNode.isObject()) {
                    // Arrays are walked element by element because each element may be an object
                    // holding the key.
                    if (entry.getValue().isArray()) { // for each array element could be a json object
                        entry.getValue().elements().forEachRemaining(entryArray -> {
                            removeAllByKey(entryArray, propertyToExclude);
                        });
                    } else {
                        removeAllByKey(entry.getValue(), propertyToExclude);
                    }
                }
            }
        }
    }

    private static void removeNestedProperty(JsonNode parentNode, List<String> propertiesToExclude, int lastPosition) {
        // path() yields a missing node instead of null, so a segment absent from the document just
        // ends the walk without error.
        JsonNode childNode = parentNode.path(propertiesToExclude.get(lastPosition));
        // Index size-2 means the next segment is the last one: for [a, b, c] that is index 1, and
        // "c" is removed from a.b.
        if (lastPosition == propertiesToExclude.size() - 2) { // last level -> you can get or remove depending on whether is an object or an array
            if (childNode.isObject()) {
                ((ObjectNode) childNode).remove(propertiesToExclude.get(lastPosition + 1));
            } else if (childNode.isArray()) { // for each array element could be a json object
                removeFromArrayElement(propertiesToExclude, lastPosition, childNode);
            }
        } else {
            if (childNode.isObject()) {
                removeNestedProperty(childNode, propertiesToExclude, (lastPosition + 1));
            } else if (childNode.isArray()) { // for each array element could be a json object
                removeFromArrayElement(propertiesToExclude, lastPosition, childNode);
            }
        }
    }

    /**
     * For a path [a, b, c] with an array at index 0, each element of a receives [b, c].
     */
    private static void removeFromArrayElement(List<String> propertiesToExclude, int lastPosition, JsonNode childNode) {
        for (int i = 0; i < childNode.size(); i++) {
            List<String> subProperties = propertiesToExclude.subList(lastPosition + 1, propertiesToExclude.size());
            removeByPath(childNode.get(i), subProperties);
         }
    }
}
