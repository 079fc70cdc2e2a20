/*
 * Holds one parsed Layout element: its attributes as a replaceable map, and its sections as a
 * fixed list that callers fill in place.
 */
package com.telbetix.layconverter.xml2json.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One Layout element: its attributes and its sections.
 */
public class LayoutFormat
{
    private Map<String, String> attributes = new HashMap<>();
    /**
     * Final with no setter, so callers add to the list that getSections returns, which is this
     * object's own list.
     */
    private final List<LayoutSection> sections = new ArrayList<>();

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    public List<LayoutSection> getSections()
    {
        return sections;
    }
}
