package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A component of a page section: its type (EXB, TRE, BTN...), id and title, the FUN that loads it
 * or the data given inline, its setup options by component type, and its dynamisms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SectionComponent {

    private String id;
    private String type;
    private String title;
    private String fun;
    /**
     * Boxed, so an unset load stays null and is left out of the JSON.
     */
    private Boolean load;
    private String toolbarState;
    private TelbetixDataStructure data;
    /**
     * options and dynamisms are final and never null, and they have no setters. Callers fill them
     * through the getters or through setComponentSetup. Empty ones are still written, since
     * NON_NULL drops only nulls.
     */
    private final Map<String, List<Map<String, String>>> options = new LinkedHashMap<>();
    private final List<ComponentDynamism> dynamisms = new ArrayList<>();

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public Boolean getLoad() {
        return load;
    }

    public void setLoad(Boolean load) {
        this.load = load;
    }

    public String getToolbarState() {
        return toolbarState;
    }

    public void setToolbarState(String toolbarState) {
        this.toolbarState = toolbarState;
    }

    public TelbetixDataStructure getData() {
        return data;
    }

    public void setData(TelbetixDataStructure data) {
        this.data = data;
    }

    public Map<String, List<Map<String, String>>> getOptions() {
        return options;
    }

    /**
     * Adds a setup (its attributes) for the given component type; one type may get several.
     */
    public void setComponentSetup(String component, Map<String, String> attributes) {
        // Types keep their insertion order. For example, two calls for "BTN" give BTN a list of
        // two attribute maps, in call order.
        options.computeIfAbsent(component, k -> new ArrayList<>()).add(attributes);
    }

    public List<ComponentDynamism> getDynamisms() {
        return dynamisms;
    }
}
