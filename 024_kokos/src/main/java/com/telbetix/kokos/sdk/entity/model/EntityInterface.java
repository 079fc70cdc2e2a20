package com.telbetix.kokos.sdk.entity.model;

import java.util.Optional;

/**
 * OAV values are accessed by string id, not through typed getters.
 */
public interface EntityInterface {

    Optional<Object> getOavValue(String oavId);
    void setOavValue(String oavId, Object oavValue);

    EntityDefinition getEntityDefinition(String entityClassFile);

}
