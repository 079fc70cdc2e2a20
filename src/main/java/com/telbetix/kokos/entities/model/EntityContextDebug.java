/*
 * Mutable holder that pairs one entity definition with one OAV definition; both stay null until
 * set, and nothing here checks that the OAV belongs to that entity.
 */
package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

public class EntityContextDebug {
    private EntityDefinition debugEntity;
    private OavDefinition debugOav;

    public EntityDefinition getDebugEntity() {
        return debugEntity;
    }

    public void setDebugEntity(EntityDefinition debugEntity) {
        this.debugEntity = debugEntity;
    }

    public OavDefinition getDebugOav() {
        return debugOav;
    }

    public void setDebugOav(OavDefinition debugOav) {
        this.debugOav = debugOav;
    }
}
