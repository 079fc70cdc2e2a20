/*
 * Enum that pairs each cell shape setting with the attribute name used for it and the exact Java
 * class its value must have; createAttribute turns a key and a value into a name/value entry after
 * checking that class.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.AbstractMap;
import java.util.Map;

public enum TelbetixDataCellShapeSettingsKeys {
    ALLOW_INCONSISTENT_VALUES("allowInconsistentValues", Boolean.class),
    CHECKED ("checked", Boolean.class),
    DECIMALS ("decimals", Integer.class),
    DISPLAY_MODE ("displayMode", String.class),
    LIST_DISPLAY_MODE ("listDisplayMode", String.class),
    ERROR ("error", String.class),
    FULL_WIDTH ("fullWidth", Boolean.class),
    ICON ("icon", String.class),
    INITIAL_VALUE ("initialValue", String.class),
    INTEGERS ("integers", Integer.class),
    LABEL ("label", String.class),
    MAX_LENGTH ("maxLength", Integer.class),
    MAX_VALUE ("maxValue", Integer.class),
    MINIMUM_CHARS("minimumChars", Integer.class),
    PLACEHOLDER ("placeholder", String.class),
    RESOURCE ("resource", String.class),
    SIZE("size", Integer.class),
    /**
     * SIZE takes an Integer, but SIZE_X and SIZE_Y take a String, so their values must be passed
     * as text.
     */
    SIZE_X("sizeX", String.class),
    SIZE_Y("sizeY", String.class),
    TITLE("title", String.class),
    VALUE ("value", String.class);

    private final String attributeName;
    private final Class<?> classType;

    TelbetixDataCellShapeSettingsKeys(String attributeName, Class<?> classType) {
        this.attributeName = attributeName;
        this.classType = classType;
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    /**
     * The check uses equals on the value's runtime class, so only that exact class passes:
     * DECIMALS with Integer 2 gives the entry decimals=2, while DECIMALS with Long 2L or CHECKED
     * with the String "true" throws. A null value skips the check for any key.
     */
    public static Map.Entry<String, Object> createAttribute(TelbetixDataCellShapeSettingsKeys telbetixDataCellShapeSettingsKey, Object value) throws Exception {
        Map.Entry<String, Object> entry = null;
        if (null == value){
            entry = new AbstractMap.SimpleEntry<>(telbetixDataCellShapeSettingsKey.attributeName, value);
        } else if (!telbetixDataCellShapeSettingsKey.classType.equals(value.getClass())) {
            throw new Exception("Unable to create attribute. Value can't be assign to: " + telbetixDataCellShapeSettingsKey.classType);
        } else {
            entry = new AbstractMap.SimpleEntry<>(telbetixDataCellShapeSettingsKey.attributeName, value);
        }
        return entry;
    }

}
