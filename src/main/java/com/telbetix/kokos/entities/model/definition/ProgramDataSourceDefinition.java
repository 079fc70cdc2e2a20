package com.telbetix.kokos.entities.model.definition;

import com.telbetix.kokos.sdk.model.datasource.DataSourceType;

/**
 * A slice computed by a program DAO; the name is the DAO's class in dao.program.
 */
public class ProgramDataSourceDefinition extends DataSourceDefinition {

	/**
	 * Only the class name as a string; nothing here loads or checks it.
	 */
	private String name;

	public ProgramDataSourceDefinition() {
		super.setType(DataSourceType.PROGRAM);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
