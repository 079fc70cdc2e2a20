/*
 * Models a page section as a tree in which each section carries id, type, dimension and layout
 * strings, plus child sections and components. Extending DynamicAttributeMap keeps JSON attributes
 * that are not declared here and writes them back out. Fields that are null are left out of the
 * written JSON.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a page (scheda).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchSection extends DynamicAttributeMap {

    private String id;
    private String type;
    private String dim;
    private String layout;
    /**
     * Both lists start empty rather than null, so a new section writes them as empty arrays unless
     * a setter replaces them with null.
     */
    private List<SchSection> sections = new ArrayList<>();
    private List<SectionComponent> components = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public List<SchSection> getSections() {
        return sections;
    }

    public void setSections(List<SchSection> sections) {
        this.sections = sections;
    }

    public List<SectionComponent> getComponents() {
        return components;
    }

    public void setComponents(List<SectionComponent> components) {
        this.components = components;
    }
}
