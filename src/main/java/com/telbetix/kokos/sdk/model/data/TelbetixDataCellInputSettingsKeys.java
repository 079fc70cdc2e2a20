package com.telbetix.kokos.sdk.model.data;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Keys of a cell's input settings, each with the type its value must have.
 */
public enum TelbetixDataCellInputSettingsKeys {
    FORCE_UPPERCASE("forceUppercase", Boolean.class),
    CHECK_OBJECT("checkObject", Boolean.class),
    CHECK_VALUE_ON_EXIT("checkValueOnExit", Boolean.class),
    MANDATORY("mandatory", Boolean.class);

    private final String attributeName;
    private final Class<?> classType;

    TelbetixDataCellInputSettingsKeys(String attributeName, Class<?> classType) {
        this.attributeName = attributeName;
        this.classType = classType;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * The attribute's name and value; a value of another type than the key's is refused.
     */
    public static Map.Entry<String, Object> createAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception {
        // The value's class must equal the key's type exactly; a subclass is refused too.
        // Boolean.TRUE passes for FORCE_UPPERCASE, the String "true" throws, and a null value
        // always passes.
        if (value != null && !key.classType.equals(value.getClass())) {
            throw new Exception("Unable to create attribute. Value can't be assign to: " + key.classType);
        }
        // The entry carries the JSON name, not the enum constant, so maps store "forceUppercase"
        // rather than FORCE_UPPERCASE.
        return new AbstractMap.SimpleEntry<>(key.attributeName, value);
    }
}
