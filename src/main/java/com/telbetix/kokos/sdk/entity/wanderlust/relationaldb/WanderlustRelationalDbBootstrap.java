/*
 * Adds the relational database kind to the registries behind WanderlustBootstrap, whose initialize
 * registers only the file kind.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

public final class WanderlustRelationalDbBootstrap {

    private WanderlustRelationalDbBootstrap() {
    }

    /**
     * Binds the "RELATIONAL_DATABASE" type to its definition, column mapping and DAO.
     */
    public static void register() {
        // The code must equal the type RelationalDatabaseDataSourceDefinition passes to its super
        // constructor.
        WanderlustBootstrap.registerDataSourceDefinition("RELATIONAL_DATABASE", RelationalDatabaseDataSourceDefinition.class);
        WanderlustBootstrap.registerMappingDefinition(RelationalDatabaseDataSourceDefinition.class, ColumnFieldDefinitionWanderlustEntityOav.class);
        WanderlustBootstrap.registerRepository(RelationalDatabaseDataSourceDefinition.class, SQLEntityDAO.class);
    }
}
