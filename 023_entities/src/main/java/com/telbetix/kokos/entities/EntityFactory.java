/*
 * Picks the DAO implementation for a data source from the type string on its definition:
 * "SERVICE", "DOCUMENT_DATABASE", "RELATIONAL_DATABASE" or "ODATA_SERVICE" each map to one DAO
 * class. Every call builds a new DAO instance, with no caching or shared state. A null definition
 * and an unrecognised type both throw instead of returning null.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.document.MongoEntityDAO;
import com.telbetix.kokos.entities.dao.odata.OdataEntityDAO;
import com.telbetix.kokos.entities.dao.service.ServiceEntityDAO;
import com.telbetix.kokos.entities.dao.sql.SQLEntityDAO;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;

/**
 * Factory class that automatically instances the proper
 * DAO class to handle the CRUD operations
 *
 */
public class EntityFactory implements EntityAbstractFactory<AbstractEntityDAO> {

    @Override
    public AbstractEntityDAO create(DataSourceDefinition entityDefinition) throws Exception {

        AbstractEntityDAO dao;
        // A null definition is reported as a checked Exception rather than a NullPointerException.
        if (entityDefinition == null) {
            throw new Exception("EntityDefinition not found");
        } else {
            // Matching is exact and case-sensitive, so "document_database" falls to the default
            // branch; a null type makes the String switch itself throw NullPointerException.
            switch (entityDefinition.getType()) {
                case "SERVICE":
                    dao = new ServiceEntityDAO();
                    break;
                case "DOCUMENT_DATABASE":
                    dao = new MongoEntityDAO();
                    break;
                case "RELATIONAL_DATABASE":
                    dao = new SQLEntityDAO();
                    break;
                case "ODATA_SERVICE":
                    dao = new OdataEntityDAO();
                    break;
                // Any type outside the four known strings ends here as an
                // UnsupportedOperationException.
                default:
                    throw new UnsupportedOperationException("Not implemented yet");
            }
            return dao;
        }

    }

}
