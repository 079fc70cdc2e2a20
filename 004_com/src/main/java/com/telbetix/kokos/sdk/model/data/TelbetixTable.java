package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The type comes from the EXB description at construction, and getType returns this field.
 */
@Deprecated
public class TelbetixTable extends TelbetixDataStructure {

//  	Symbol 	 Default value 	 Description 	 Type
//  	type 	 EXB 	 Table type 	 EXB
//  	columns 	 N.A. 	 Table columns 	 List of TelbetixColumnDef
//  	rows 	 N.A. 	 Table rows 	 List of TelbetixRow
//  	uiPopup 	 N.A. 	 UI-specific popup definition 	 TelbetixUIPopup
	
	protected String type = TelbetixDataStructureType.EXB.getDescription();
	
	/**
	 * Columns and rows start as empty lists, so callers can add to them without a null check. The
	 * setters can still replace them with null.
	 */
	private List<TelbetixColumn> columns = new ArrayList<>();
	private List<TelbetixRow> rows = new ArrayList<>();

	/**
	 * The popup stays null unless it is set explicitly.
	 */
	private TelbetixUIPopup uiPopup;
	
	@Override
	public String getType() {
		return this.type;
	}

	public List<TelbetixColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TelbetixColumn> columns) {
		this.columns = columns;
	}

	public List<TelbetixRow> getRows() {
		return rows;
	}

	public void setRows(List<TelbetixRow> rows) {
		this.rows = rows;
	}

	public TelbetixUIPopup getUiPopup() {
		return uiPopup;
	}

	public void setUiPopup(TelbetixUIPopup uiPopup) {
		this.uiPopup = uiPopup;
	}
	

}
