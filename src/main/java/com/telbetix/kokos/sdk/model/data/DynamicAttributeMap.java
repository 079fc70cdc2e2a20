package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the data model classes whose JSON may carry attributes they don't declare: such
 * attributes are kept and written back as they came.
 */
public abstract class DynamicAttributeMap {

    /**
     * LinkedHashMap keeps the order attributes were read in, so they are written back in that
     * order.
     */
    private final Map<String, Object> dynamicAttributes = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getDynamicAttributes() {
        return dynamicAttributes;
    }

    @JsonAnySetter
    public void setDynamicAttribute(String name, Object value) {
        // A repeated name overwrites the earlier value.
        dynamicAttributes.put(name, value);
    }
}
