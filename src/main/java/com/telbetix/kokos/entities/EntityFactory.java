/*
 * Chooses and creates the DAO for a data source definition according to its type. Program DAOs are
 * created by reflection, and the other supported types are created directly. Unsupported types
 * cause an exception.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.document.MongoEntityDAO;
import com.telbetix.kokos.entities.dao.odata.OdataEntityDAO;
import com.telbetix.kokos.entities.dao.service.ServiceEntityDAO;
import com.telbetix.kokos.entities.dao.sql.SQLEntityDAO;
import com.telbetix.kokos.entities.dao.ws.DiscoGSEntityDAO;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;

public class EntityFactory implements EntityAbstractFactory<AbstractEntityDAO> {

	private static final String PROGRAM_DAO_PACKAGE = "com.telbetix.kokos.entities.dao.program";

	@Override
	public AbstractEntityDAO create(DataSourceDefinition definition) throws Exception {
		// A null definition is rejected with a checked exception before the type is read.
		if (definition == null) {
			throw new Exception("EntityDefinition not found");
		}

		switch(definition.getType()) {
			case PROGRAM:				
				// Program DAOs are loaded by reflection: a name like X becomes class
				// com.telbetix.kokos.entities.dao.program.X, which needs a public no-argument
				// constructor.
				Class<?> programDAO = Class.forName(PROGRAM_DAO_PACKAGE + "." + definition.asProgramDataSource().getName());
				// A missing class or constructor fails here with a reflection exception, which is
				// passed to the caller through the throws clause.
				return (AbstractEntityDAO) programDAO.getDeclaredConstructor().newInstance();
			case SERVICE:
				return new ServiceEntityDAO();
			case DOCUMENT_DATABASE:
				return new MongoEntityDAO();
			case RELATIONAL_DATABASE:
				return new SQLEntityDAO();
			case WEB_SERVICE:
				// DiscoGS is the only web service name accepted, and the comparison ignores case.
				// Any other name throws UnsupportedOperationException.
				if (definition.asWebServiceDataSource().getWebServiceAnnotation().name().equalsIgnoreCase("DiscoGS")) {
					return new DiscoGSEntityDAO();
				} else {
					throw new UnsupportedOperationException("Web service DAO " + definition.asWebServiceDataSource().getWebServiceAnnotation().name() + " not exists");
				}
			case ODATA_SERVICE:
				return new OdataEntityDAO();
			// Any type not listed above is rejected with an unchecked exception.
			default:
				throw new UnsupportedOperationException("Not implemented yet");
		}
	}

}
