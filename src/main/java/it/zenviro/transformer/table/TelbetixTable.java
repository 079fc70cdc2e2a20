package it.zenviro.transformer.table;

import it.zenviro.loocup.connector.reader.UIPopup;
import it.zenviro.transformer.TelbetixDataStructure;

import java.util.Collection;
import java.util.List;

/**
 * A legacy table: its columns, its rows and the popup its rows may open.
 */
public abstract class TelbetixTable extends TelbetixDataStructure {

	private static final long serialVersionUID = 1L;

	/**
	 * The order is up to the implementation. TelbetixTableImpl keeps insertion order.
	 */
	public abstract Collection<Column> getColumns();

	public abstract List<Row> getRows();

	/**
	 * This may be null when the rows open no popup.
	 */
	public abstract UIPopup getUIPopup();
}
