/*
 * Lets Jackson build a data source from JSON using only its type key, which it hands to the parent
 * constructor, and adjustParameters does nothing.
 */
package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GenericDataSource extends DataSource {

    @JsonCreator
    public GenericDataSource(@JsonProperty("type") String type) {
        super(type);
    }

    @Override
    public void adjustParameters() {
    }
}
