/*
 * Holds one row's cells keyed by column code, filled from the JSON "fields" object, and turns them
 * into a TelbetixDataRow.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class TelbetixRow {
	
	@JsonProperty("fields")
	private Map<String,TelbetixCell> fields = new LinkedHashMap<String, TelbetixCell>();

	public Map<String, TelbetixCell> getFields() {
		return fields;
	}

	public void setFields(Map<String, TelbetixCell> fields) {
		this.fields = fields;
	}
	
	public TelbetixDataRow toTelbetixDataRow(List<TelbetixColumn> columnList) {
		
		TelbetixDataRow row = new TelbetixDataRow();
		
		for(TelbetixColumn col: columnList) {
			// The columns drive the loop, so a code with no entry in fields makes get return null
			// and the call on it throws; a repeated code keeps the last cell.
			row.getCells().put(col.getCode(), this.fields.get(col.getCode()).toTelbetixDataCell(col));
		}
		
		return row;
	}

}
