package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a page (scheda).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchSection extends DynamicAttributeMap {

    @JsonProperty("id")
    private String id;

    @JsonProperty("layout")
    private String layout;

    @JsonProperty("sections")
    private List<SchSection> sections = new ArrayList<>();

    @JsonProperty("components")
    private List<SectionComponent> components = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public List<SchSection> getSections() {
        return sections;
    }

    public List<SectionComponent> getComponents() {
        return components;
    }
}
