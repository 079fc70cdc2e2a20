/*
 * Extends the shared EntityDefinition with a Wanderlust data definition. Jackson ignores unknown
 * JSON properties when reading it, so extra input fields do not make deserialization fail.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WanderlustEntityDefinition extends EntityDefinition {

    private WanderlustEntityDataDefinition dataDefinition;

    public WanderlustEntityDataDefinition getDataDefinition() {
        return dataDefinition;
    }

    public void setDataDefinition(WanderlustEntityDataDefinition dataDefinition) {
        this.dataDefinition = dataDefinition;
    }

}
