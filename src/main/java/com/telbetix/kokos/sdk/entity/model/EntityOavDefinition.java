package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.model.descriptors.OavDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one OAV of an entity: its class (the object type and parameter joined, e.g. "J1STR",
 * "KS" for a structure, "KL" for a list of structures, "JL..." for a list of values), its data
 * type, its texts, the sub-OAVs of a KS structure and the item definition of a list.
 */
public class EntityOavDefinition {

    private String entityClass = "";
    private String title;
    private String description;
    private DataTypeDefinition dataType = DataTypeDefinition.STRING;
    /**
     * Kept in insertion order. setOavs swaps in the caller's map as it is, and from then on that
     * map's own order applies.
     */
    private Map<String, EntityOavDefinition> oavs = new LinkedHashMap<>();
    private EntityOavDefinition items;

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataTypeDefinition getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeDefinition dataType) {
        this.dataType = dataType;
    }

    /** The sub-OAVs of a KS structure, in declaration order. */
    public Map<String, EntityOavDefinition> getOavs() {
        return oavs;
    }

    public void setOavs(Map<String, EntityOavDefinition> oavs) {
        this.oavs = oavs;
    }

    /** The definition of each element of a list (KL, JL). */
    public EntityOavDefinition getItems() {
        return items;
    }

    public void setItems(EntityOavDefinition items) {
        this.items = items;
    }

    /** The column title: the title, else the description. */
    public String getDisplayTitle() {
        // A blank title falls back to the description, which may itself be null.
        return title != null && !title.isBlank() ? title : description;
    }

    public boolean isPrimitiveClass() {
        // A null class is tested as the empty text, the same as the default.
        return OavDescriptor.isPrimitiveClass(entityClass == null ? "" : entityClass);
    }

    /** A list of objects of the class that follows "JL", e.g. "JLCNCOL". */
    public boolean isListClass() {
        // Only "JL" counts here; a "KL" list of structures is not a list class by this test.
        return entityClass != null && entityClass.startsWith("JL");
    }

    /** Cells of an OAV that references an object can open its tooltip. */
    public boolean isTooltipEnabled() {
        return !isPrimitiveClass();
    }
}
