/*
 * Looks up a data source on the current app by name and either opens a DB2 JDBC connection to it
 * or returns its document-database URI. getConnection adds the JDBC prefix when the URI lacks it
 * and loads the driver class before DriverManager connects.
 */
package com.telbetix.kokos.utils;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

public class QueryUtils {		
	
	public static Connection getConnection(ExecutionContext context, String dataSourceName) throws Exception {
		String jdbcClassName = "com.ibm.db2.jcc.DB2Driver";		
		// recuperare dalla datasource l'indirizzo completo
		Map<String, DataSource> datasourceMap = context.getApp().getDataSources();
		// The cast assumes the named source is relational. A name with no entry leaves dataSource
		// null, and getUri then throws NullPointerException.
		RelationalDatabaseDataSource dataSource = (RelationalDatabaseDataSource) datasourceMap.get(dataSourceName);
		String url = dataSource.getUri();
		// se l'indirizzo è senza prefisso, aggiungerlo
		if (!url.startsWith("jdbc:")) {
			url = "jdbc" + ":" + url;
		}
		String user = dataSource.getUsername();
		String password = dataSource.getPassword();
		Connection connection = null;
		// Loads the DB2 driver class and throws ClassNotFoundException if it is not on the
		// classpath.
		Class.forName(jdbcClassName);
		connection = DriverManager.getConnection(url, user, password);
		if (connection != null) {
			return connection;
		}
		else {
			return null;
		}
	}
	
	public static String getMongoUri(ExecutionContext context, String dataSourceName) {
		// recuperare dalla datasource l'indirizzo completo
		Map<String, DataSource> datasourceMap = context.getApp().getDataSources();
		// Unlike getConnection, a missing name returns null here. The cast throws
		// ClassCastException if the source is not a document database.
		DocumentDatabaseDataSource dataSource = (DocumentDatabaseDataSource) datasourceMap.get(dataSourceName);
		if (dataSource != null) {			
			return dataSource.getUri();
		}
		else {
			return null;
		}
	}	
	
}
