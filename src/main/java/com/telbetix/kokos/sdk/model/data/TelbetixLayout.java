package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a data structure: its sections, laid out horizontally or not, absolutely or not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayout {

    @JsonProperty("horizontal")
    private Boolean horizontal;

    @JsonProperty("absolute")
    private Boolean absolute;

    @JsonProperty("sectionsType")
    private TelbetixLayoutSectionType sectionsType;

    /**
     * Starts as an empty list, so a layout with no sections still writes "sections" as [].
     * Horizontal, absolute and sectionsType are left out while null.
     */
    @JsonProperty("sections")
    private List<TelbetixLayoutSection> sections = new ArrayList<>();

    /**
     * Returns the boxed value; a caller that unboxes an unset flag gets a NullPointerException.
     */
    public Boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(Boolean horizontal) {
        this.horizontal = horizontal;
    }

    public Boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(Boolean absolute) {
        this.absolute = absolute;
    }

    public TelbetixLayoutSectionType getSectionsType() {
        return sectionsType;
    }

    public void setSectionsType(TelbetixLayoutSectionType sectionsType) {
        this.sectionsType = sectionsType;
    }

    public List<TelbetixLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<TelbetixLayoutSection> sections) {
        this.sections = sections;
    }
}
