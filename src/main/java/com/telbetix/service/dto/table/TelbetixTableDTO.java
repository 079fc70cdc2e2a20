/*
 * Holds a table for the client, and getType always returns EXB. columns and rows start as empty
 * LinkedLists, so a new table has no null lists, but both setters accept null and replace them.
 */
package com.telbetix.service.dto.table;

import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.UIPopupDTO;

import java.util.LinkedList;
import java.util.List;

/**
 * A table, as sent to the client: columns, rows and the popup of its rows.
 */
public class TelbetixTableDTO extends TelbetixDataStructureDTO {

	private static final long serialVersionUID = 1L;
	private List<TelbetixColumnDTO> columns = new LinkedList<>();
	private List<TelbetixRowDTO> rows = new LinkedList<>();
	/**
	 * No default: the popup of the rows stays null unless it is set.
	 */
	private UIPopupDTO uiPopup;

	@Override
	public String getType() {
		return "EXB";
	}

	public List<TelbetixColumnDTO> getColumns() {
		return columns;
	}

	public void setColumns(List<TelbetixColumnDTO> columns) {
		this.columns = columns;
	}

	public List<TelbetixRowDTO> getRows() {
		return rows;
	}

	public void setRows(List<TelbetixRowDTO> rows) {
		this.rows = rows;
	}

	public UIPopupDTO getUiPopup() {
		return uiPopup;
	}

	public void setUiPopup(UIPopupDTO uiPopup) {
		this.uiPopup = uiPopup;
	}
}
