/*
 * A function from an input, here an XML reader, to a value that also carries the table and the
 * column map, which the extraction sets before rows are converted.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixTable;

import java.util.LinkedHashMap;
import java.util.function.Function;

public interface TableTransformer<U, T> extends Function<U, T> {

	public TelbetixTable getTelbetixTable();

	public void setTelbetixTable(TelbetixTable telbetixTable);

	public void setColumnsMap(LinkedHashMap<String, TelbetixColumn> columnsMap);

	public LinkedHashMap<String, TelbetixColumn> getColumnsMap();

}
