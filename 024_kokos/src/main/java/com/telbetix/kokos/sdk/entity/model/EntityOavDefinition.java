package com.telbetix.kokos.sdk.entity.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one OAV of an entity: its class (the object type and parameter joined, e.g. "J1STR",
 * "KS" for a structure, "KL" for a list of structures, "JL..." for a list of values), its data
 * type, its texts, the sub-OAVs of a KS structure and the item definition of a list.
 */
public class EntityOavDefinition {

    /**
     * Classes whose values are plain data rather than references to other entities; matched whole,
     * on their first two characters or on their first six, as in 024's OavDescriptor.
     */
    private static final List<String> PRIMITIVE_CLASSES = Arrays.asList("", "**", "NR", "NP", "VOCOD_", "J4", "V2SI/NO");

    private String entityClass = "";
    private String title;
    private String description;
    private DataTypeDefinition dataType = DataTypeDefinition.STRING;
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
        return title != null && !title.isBlank() ? title : description;
    }

    public boolean isPrimitiveClass() {
        String entityClassFilled = String.format("%-7s", entityClass == null ? "" : entityClass);
        return PRIMITIVE_CLASSES.contains(entityClassFilled.trim())
                || PRIMITIVE_CLASSES.contains(entityClassFilled.substring(0, 2))
                || PRIMITIVE_CLASSES.contains(entityClassFilled.substring(0, 6));
    }

    /** A list of objects of the class that follows "JL", e.g. "JLCNCOL". */
    public boolean isListClass() {
        return entityClass != null && entityClass.startsWith("JL");
    }

    /** Cells of an OAV that references an object can open its tooltip. */
    public boolean isTooltipEnabled() {
        return !isPrimitiveClass();
    }
}
