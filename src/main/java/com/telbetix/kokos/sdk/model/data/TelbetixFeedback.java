/*
 * Adds only a type to the shared fields of TelbetixDataStructure: getType reports the FBK
 * description, "FBKData", which toBytes writes out as the type property.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Rappresenta la struttura di una richiesta di conferma
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixFeedback extends TelbetixDataStructure {

    private String type = TelbetixDataStructureType.FBK.getDescription();

    @Override
    public String getType() {
        return this.type;
    }
}
