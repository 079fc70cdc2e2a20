/*
 * Immutable attribute descriptor. get reads fields by name, fromAnnotation copies a TelbetixOav
 * with both flags false, and isTooltipEnabled checks type plus parameter against a fixed list.
 */
package com.telbetix.kokos.sdk.entity.model.descriptors;

import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;

import java.util.Arrays;
import java.util.List;

public record OavDescriptor(String id,
                            String type,
                            String parameter,
                            String description,
                            boolean isId,
                            boolean isDescription) {

    private static final List<String> PRIMITIVE_CLASSES = Arrays.asList(
            "",
            "**",
            "NR",
            "NP",
            "VOCOD_",
            "J4",
            "V2SI/NO"
    );

    /**
     * Any other name, including isId, returns an empty string.
     */
    public String get(String attr) {
        return switch (attr) {
            case "id"             -> id;
            case "type"           -> type;
            case "parameter"      -> parameter;
            case "description"    -> description;
            case "isDescription"  -> Boolean.toString(isDescription);
            default               -> "";
        };
    }

    public static OavDescriptor fromAnnotation(TelbetixOav ann) {
        return new OavDescriptor(ann.id(), ann.type(), ann.parameter(), ann.description(), false, false);
    }

    public boolean isTooltipEnabled() {
        return isPrimitiveClass(type + parameter);
    }

    public static boolean isPrimitiveClass(String entityClass) {
        // Padding to at least seven characters keeps both substring calls in range, even for short
        // or empty input.
        String entityClassFilled = String.format("%-7s", entityClass);

        // Checks the trimmed whole value, then the first two characters, then the first six. For
        // example, "J4ABC" pads to "J4ABC  ", and its first two characters "J4" match.
        return PRIMITIVE_CLASSES.contains(entityClassFilled.trim()) ||
                PRIMITIVE_CLASSES.contains(entityClassFilled.substring(0, 2)) ||
                PRIMITIVE_CLASSES.contains(entityClassFilled.substring(0, 6));
    }
}
