/*
 * Base for OAV mappings. Each subclass fixes at construction the DataSourceDefinition subtype it
 * belongs to, and every mapping carries a string defId.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class WanderlustEntityOavMappingDefinition {
    /**
     * Excluded from JSON and final, so it comes only from the subclass constructor and is never
     * read from input.
     */
    @JsonIgnore
    private final Class<? extends DataSourceDefinition> dataSourceDefinitionClass;
    private String defId;

    protected WanderlustEntityOavMappingDefinition(Class<? extends DataSourceDefinition> dataSourceDefinitionClass) {
        this.dataSourceDefinitionClass = dataSourceDefinitionClass;
    }

    public String getDefId() {
        return defId;
    }

    public void setDefId(String defId) {
        this.defId = defId;
    }

    public Class<? extends DataSourceDefinition> getDataSourceDefinitionClass() {
        return dataSourceDefinitionClass;
    }

}
