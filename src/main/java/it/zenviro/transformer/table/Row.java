package it.zenviro.transformer.table;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a legacy table: its values keyed by column code, in column order.
 */
public class Row implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The values are keyed by column code.
	 */
	private final Map<String, String> values;
	private boolean unselectable;

	/**
	 * With copy the row keeps its own copy of the values; otherwise it keeps the given map.
	 */
	public Row(Map<String, String> values, boolean copy) {
		// Without copy, the row and the caller share one map, and changes through either show in
		// both.
		this.values = copy ? new LinkedHashMap<>(values) : values;
	}

	public Map<String, String> getValues() {
		return values;
	}

	/**
	 * This returns null when the row has no value for the code.
	 */
	public String getValue(String columnCode) {
		return values.get(columnCode);
	}

	public boolean isUnselectable() {
		return unselectable;
	}

	public void setUnselectable(boolean unselectable) {
		this.unselectable = unselectable;
	}
}
