/*
 * Deprecated catalogue of keys for a cell's data map, each pairing a JSON attribute name with the
 * one Java class its value must have. createAttribute checks a value against that class and
 * returns a name/value entry, which TelbetixDataCell.setShapeSettingsAttribute then writes into
 * the cell's data map.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.AbstractMap;
import java.util.Map;

/**
 * @deprecated Use data field instead
 */
@Deprecated
public enum TelbetixDataCellShapeSettingsKeys {

    ALLOW_INCONSISTENT_VALUES("allowInconsistentValues", Boolean.class),
    MAPPED_COMMAND_ID("mappedCommandId", String.class),
    CHECKED("checked", Boolean.class),
    DECIMALS("decimals", Integer.class),
    DISPLAY_MODE("displayMode", String.class),
    ERROR("error", String.class),
    FULL_WIDTH("fullWidth", Boolean.class),
    INPUT_MODE("inputMode", String.class),
    ICON("icon", String.class),
    INITIAL_VALUE("initialValue", String.class),
    INTEGERS("integers", Integer.class),
    IS_CLEARABLE("isClearable", Boolean.class),
    LABEL("label", String.class),
    LINK("link", String.class),
    LIST_DISPLAY_MODE("listDisplayMode", String.class),
    MAX_LENGTH("maxLength", Integer.class),
    MAX_VALUE("maxValue", Integer.class),
    MINIMUM_CHARS("minimumChars", Integer.class),
    PLACEHOLDER("placeholder", String.class),
    RESOURCE("resource", String.class),
    SIZE("size", Integer.class),
    SIZE_X("sizeX", String.class),
    SIZE_Y("sizeY", String.class),
    TITLE("title", String.class),
    VALUE("value", String.class);

    private final String attributeName;
    /**
     * Compared by exact class equality, so subclasses or other numeric types do not count as a
     * match.
     */
    private final Class<?> classType;

    TelbetixDataCellShapeSettingsKeys(String attributeName, Class<?> classType) {
        this.attributeName = attributeName;
        this.classType = classType;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Create an attribute with given key and value
     * @return the name of the attribute and the value as entry
     * @throws Exception if value can't be assigned to the type of the given key
     */
    public static Map.Entry<String, Object> createAttribute(TelbetixDataCellShapeSettingsKeys key, Object value) throws Exception {
        // A null value skips the type check and yields an entry whose value is null, which
        // setDataAttribute then stores under the name.
        if (value == null) {
            return new AbstractMap.SimpleEntry<>(key.attributeName, null);
        }

        // Exact match: DECIMALS with Integer 2 passes, while DECIMALS with Long 2L throws even
        // though both are numbers.
        if (!key.classType.equals(value.getClass())) {
            throw new Exception("Unable to create attribute. Value can't be assign to: " + key.classType);
        }

        return new AbstractMap.SimpleEntry<>(key.attributeName, value);
    }
}
