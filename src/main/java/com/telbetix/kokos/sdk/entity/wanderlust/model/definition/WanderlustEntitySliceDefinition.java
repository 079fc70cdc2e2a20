/*
 * Describes one slice of an entity: its class, a single data source, the OAV definitions in order
 * and the name of the key OAV. Entity.splitDefinition returns these slices in a map keyed by
 * string.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import java.util.LinkedHashMap;

public class WanderlustEntitySliceDefinition {

    private String entityClass;
    /**
     * The accessors name this dataSourceDefinition, so bean-based tools see that name rather than
     * the field name.
     */
    private DataSourceDefinition dataSource;
    private LinkedHashMap<String,WanderlustEntitySliceOavDefinition> oavs = new LinkedHashMap<>();
    private String keyOav;

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public DataSourceDefinition getDataSourceDefinition() {
        return dataSource;
    }

    public void setDataSourceDefinition(DataSourceDefinition dataSource) {
        this.dataSource = dataSource;
    }

    public LinkedHashMap<String,WanderlustEntitySliceOavDefinition> getOavs() {
        return oavs;
    }

    public void setOavs(LinkedHashMap<String,WanderlustEntitySliceOavDefinition> oavs) {
        this.oavs = oavs;
    }

    public String getKeyOav() {
        return keyOav;
    }

    public void setKeyOav(String keyOav) {
        this.keyOav = keyOav;
    }

}
