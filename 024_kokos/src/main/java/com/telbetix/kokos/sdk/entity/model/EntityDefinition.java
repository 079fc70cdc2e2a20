package com.telbetix.kokos.sdk.entity.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes an entity's class, its OAVs and actions; linked maps keep them in declaration order.
 */
public class EntityDefinition {

    // This is the field to identify entity class
    private String entityClass = "";

    // Entity Description
    private String description;

    // definition for all fields of entity's Oav
    private Map<String, EntityOavDefinition> oavDefinitions = new LinkedHashMap<>();

    // definition for all entity actions
    private LinkedHashMap<String, EntityActionDefinition> actionDefinitions = new LinkedHashMap<>();

    private String idOav;

    private String descriptionOav;

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The live map is returned, so callers can add definitions directly.
     */
    public Map<String, EntityOavDefinition> getOavDefinitions() {
        return oavDefinitions;
    }

    public void setOavDefinitions(Map<String, EntityOavDefinition> oavDefinitions) {
        this.oavDefinitions = oavDefinitions;
    }

    public String getIdOav() {
        return idOav;
    }

    public void setIdOav(String idOav) {
        this.idOav = idOav;
    }

    public String getDescriptionOav() {
        return descriptionOav;
    }

    public void setDescriptionOav(String descriptionOav) {
        this.descriptionOav = descriptionOav;
    }

    public LinkedHashMap<String, EntityActionDefinition> getActionDefinitions() {
        return actionDefinitions;
    }

    public void setActionDefinitions(LinkedHashMap<String, EntityActionDefinition> actionDefinitions) {
        this.actionDefinitions = actionDefinitions;
    }

}
