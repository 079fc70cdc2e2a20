/*
 * Data source whose type is set to PROGRAM on construction.
 */
package com.telbetix.kokos.sdk.model.datasource;

public class ProgramDataSource extends DataSource {

	public ProgramDataSource() {
		super.setType(DataSourceType.PROGRAM);
	}

}
