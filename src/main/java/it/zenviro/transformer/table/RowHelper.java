package it.zenviro.transformer.table;

/**
 * Helper that TelbetixTableVelocityContext hands to templates as "rowHelper": the value of a row in
 * a column.
 */
public class RowHelper {

	/**
	 * A missing value prints as "" rather than "null".
	 */
	public String value(Row row, Column column) {
		String value = row.getValue(column.getCode());
		return value == null ? "" : value;
	}
}
