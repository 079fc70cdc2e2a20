/*
 * Generic factory contract that builds a T from a data source definition.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;

public interface EntityAbstractFactory<T> {
    T create(DataSourceDefinition entityDefinition) throws Exception;
}
