package com.telbetix.kokos.entities.model.definition;

/**
 * Maps an OAV onto a column of a relational table: the table is the one rows are inserted into,
 * the column the one the value is read from and written to.
 */
public class ColumnFieldDefinition extends MappingDefinition {

	private String tableName;

	private String columnName;

	/**
	 * The constructor fixes the mapping type to COLUMN, so every instance built through it starts
	 * as COLUMN without the type being set separately.
	 */
	public ColumnFieldDefinition() {
		super.setType(MappingTypeDefinition.COLUMN);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
}
