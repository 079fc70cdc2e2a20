/*
 * Converts the XML start element at the reader's current position into a value. It splits the
 * element's "Fld" attribute into field strings and passes them to the subclass's apply(String[]).
 * It also stores the table and the column map, which the extraction sets before any row is
 * converted. The reader is only peeked here, so the caller must move past the element.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixTable;

import java.util.LinkedHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

public abstract class AbstractTelbetixTableTransformer<T> implements TableTransformer<XMLEventReader, T> {

	private TelbetixTable telbetixTable;
	private LinkedHashMap<String, TelbetixColumn> columnsMap;

	/**
	 * Receives the element's field values in document order. The array is empty, never null, when
	 * the element has no "Fld" attribute.
	 */
	public abstract T apply(String[] fields);

	@Override
	public final T apply(XMLEventReader reader) {
		String[] fields = null;
		try {
			// The reader must already sit on a start element. A peek failure is rethrown unchecked
			// so that this method still fits the Function signature.
			StartElement startElement = reader.peek().asStartElement();
			fields = TelbetixTableUtils.pipeSeparatedFieldsToStringArray(startElement);
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
		return apply(fields);
	}

	@Override
	public TelbetixTable getTelbetixTable() {
		return telbetixTable;
	}

	@Override
	public void setTelbetixTable(TelbetixTable telbetixTable) {
		this.telbetixTable = telbetixTable;
	}

	@Override
	public LinkedHashMap<String, TelbetixColumn> getColumnsMap() {
		return columnsMap;
	}

	@Override
	public void setColumnsMap(LinkedHashMap<String, TelbetixColumn> columnsMap) {
		this.columnsMap = columnsMap;
	}

}
