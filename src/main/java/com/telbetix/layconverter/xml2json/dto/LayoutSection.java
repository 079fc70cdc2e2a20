/*
 * Holds one parsed Sez element: its attributes as a replaceable map, and its fields as a fixed
 * list that callers fill in place.
 */
package com.telbetix.layconverter.xml2json.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One Sez element of a layout: its attributes and its fields.
 */
public class LayoutSection
{
    private Map<String, String> attributes = new HashMap<>();
    /**
     * Final with no setter, so callers add to the list that getFields returns, which is this
     * section's own list.
     */
    private final List<LayoutField> fields = new ArrayList<>();

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    public List<LayoutField> getFields()
    {
        return fields;
    }
}
