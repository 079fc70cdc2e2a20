package com.telbetix.kokos.entities.model.definition;

import com.telbetix.kokos.sdk.model.datasource.DataSourceType;

/**
 * A slice held in a collection of a document database; the query, a JSON filter, narrows the
 * documents the slice sees.
 */
public class DocumentDatabaseDataSourceDefinition extends DataSourceDefinition {

	private String collectionName;

	/**
	 * Held as a raw string; nothing here parses it or checks that it is JSON.
	 */
	private String query;

	/**
	 * Every instance starts with type DOCUMENT_DATABASE.
	 */
	public DocumentDatabaseDataSourceDefinition() {
		super.setType(DataSourceType.DOCUMENT_DATABASE);
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
