package com.telbetix.kokos.sdk.model.datasource;

/**
 * Datasource type
 */

public enum DataSourceType {
	
	/**
	 * A RDB datasource, e.g. from postgresql, mysql, Oracle DB, etc.
	 */
	RELATIONAL_DATABASE,
	
	/**
	 * A NoSQL database datasource, e.g. from MongoDB
	 */
	DOCUMENT_DATABASE,
	
	/**
	 * A key-value database datasource
	 */
	KEY_VALUE_DATABASE,

	/**
	 * A datasource described by a web service
	 */
	WEB_SERVICE,

	/**
	 * A datasource described by a service program
	 */
	SERVICE,
	
	/**
	 * A datasource described by a program
	 */
	PROGRAM,
	
	/**
	 * A collection of source AS400 libraries
	 */
	AS400_LIBRARIES,

}
