/*
 * Data source whose type is set to SERVICE on construction.
 */
package com.telbetix.kokos.sdk.model.datasource;

public class ServiceDataSource extends DataSource {

	public ServiceDataSource() {
		super.setType(DataSourceType.SERVICE);
	}
}
