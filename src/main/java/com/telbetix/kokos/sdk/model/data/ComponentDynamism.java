package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A dynamism of a page component: on an event (e.g. click) it runs a FUN (exec), refreshes the
 * target components, sets variables, and may enable or focus a component.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComponentDynamism {

    /**
     * Unknown JSON properties are dropped on read. Null fields are left out on write, but an empty
     * list is still written.
     */
    private String event;
    private List<String> targets;
    private String exec;
    /**
     * enabled and focus are kept as plain strings; nothing here parses them.
     */
    private String enabled;
    private String focus;
    private List<TelbetixVariable> variables;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public List<String> getTargets() {
        return targets;
    }

    public void setTargets(List<String> targets) {
        this.targets = targets;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public List<TelbetixVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<TelbetixVariable> variables) {
        this.variables = variables;
    }
}
