package com.telbetix.service.dto.table;

import java.io.Serializable;
import java.util.Map;

/**
 * A row of a table, as sent to the client: its values keyed by column code.
 */
public class TelbetixRowDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<String, String> fields;
	/**
	 * A Boolean, so it can be null. The table converter writes only true and reads null as
	 * selectable.
	 */
	private Boolean unselectable;

	public Map<String, String> getFields() {
		return fields;
	}

	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	public Boolean getUnselectable() {
		return unselectable;
	}

	public void setUnselectable(Boolean unselectable) {
		this.unselectable = unselectable;
	}
}
