/*
 * Pairs a shared entity OAV definition with the one mapping and the filter adapter that a slice
 * uses for it.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class WanderlustEntitySliceOavDefinition {
    private EntityOavDefinition oavDefinition;
    private WanderlustEntityOavMappingDefinition mapping;
    private OavFilterDefinition filterAdapter;

    /**
     * Takes only the filter adapter reference from dataOavDefinition. The mapping stays null until
     * setMapping picks one. A null dataOavDefinition throws NullPointerException.
     */
    public WanderlustEntitySliceOavDefinition(EntityOavDefinition oavDefinition, WanderlustEntityDataOavDefinition dataOavDefinition) {
        this.oavDefinition = oavDefinition;
        this.filterAdapter = dataOavDefinition.getFilterAdapter();
    }

    public EntityOavDefinition getEntityOavDefinition() {
        return oavDefinition;
    }

    public void setEntityOavDefinition(EntityOavDefinition oavDefinition) {
        this.oavDefinition = oavDefinition;
    }

    public WanderlustEntityOavMappingDefinition getMapping() {
        return mapping;
    }

    public void setMapping(WanderlustEntityOavMappingDefinition mapping) {
        this.mapping = mapping;
    }

    public OavFilterDefinition getFilterAdapter() {
        return filterAdapter;
    }

    public void setFilterAdapter(OavFilterDefinition filterAdapter) {
        this.filterAdapter = filterAdapter;
    }

}
