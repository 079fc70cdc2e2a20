/*
 * Registers document-database support with the shared bootstrap under the "DOCUMENT_DATABASE"
 * type, linking its data-source definition to its field mapping class and its DAO.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

public final class WanderlustDocumentDbBootstrap {
    /**
     * The private constructor blocks instances, so the static register method is the only entry
     * point.
     */
    private WanderlustDocumentDbBootstrap() {

    }

    public static void register() {
        WanderlustBootstrap.registerDataSourceDefinition("DOCUMENT_DATABASE", DocumentDatabaseDataSourceDefinition.class);
        WanderlustBootstrap.registerMappingDefinition(DocumentDatabaseDataSourceDefinition.class, DocumentFieldDefinitionWanderlustEntityOav.class);
        WanderlustBootstrap.registerRepository(DocumentDatabaseDataSourceDefinition.class, MongoEntityDAO.class);
    }
}
