package com.telbetix.layconverter.xml2json.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * One Fld element of a layout section: its attributes.
 */
public class LayoutField
{
    private Map<String, String> attributes = new HashMap<>();

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    /**
     * Replaces the map reference; a map fetched earlier through getAttributes is no longer the
     * field's.
     */
    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }
}
