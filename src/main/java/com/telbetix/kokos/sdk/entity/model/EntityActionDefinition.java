package com.telbetix.kokos.sdk.entity.model;

/**
 * An action of an entity: its description, the FUN it executes and its icon.
 */
public class EntityActionDefinition {

    private String description;
    private String exec;
    private String icon;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
