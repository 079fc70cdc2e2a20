/*
 * Keeps a table in memory: columns in a LinkedHashMap keyed by code, so getColumns yields them in
 * the order their codes were first put, and rows in a list in the order added. Both collections
 * are handed out live, so callers fill the table through them.
 */
package it.zenviro.transformer.table;

import it.zenviro.loocup.connector.reader.UIPopup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table held in memory: columns keyed by code in insertion order, rows in insertion order.
 */
public class TelbetixTableImpl extends TelbetixTable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Column> columnsMap = new LinkedHashMap<>();
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Null until setUIPopup is called.
	 */
	private UIPopup uiPopup;

	/**
	 * Callers put columns here directly; putting an existing code again replaces that column but
	 * keeps its first position.
	 */
	public Map<String, Column> getColumnsMap() {
		return columnsMap;
	}

	@Override
	public Collection<Column> getColumns() {
		// Returns the map's live values view, so later puts show up in collections already handed
		// out.
		return columnsMap.values();
	}

	@Override
	public List<Row> getRows() {
		return rows;
	}

	public void addRow(Row row) {
		rows.add(row);
	}

	@Override
	public UIPopup getUIPopup() {
		return uiPopup;
	}

	public void setUIPopup(UIPopup uiPopup) {
		this.uiPopup = uiPopup;
	}
}
