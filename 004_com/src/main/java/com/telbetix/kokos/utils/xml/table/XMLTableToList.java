/*
 * Runs one table extraction on a single reader, in this order: an optional service header, the
 * column definitions, then each "Riga" row through the transformer. The order is required because
 * columns and rows are read from the same stream. The transformer's column map must also be set
 * before any row is converted.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.exceptions.NotUniqueObjectException;
import com.telbetix.kokos.sdk.model.data.TelbetixTable;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.utils.xml.service.Service;
import com.telbetix.kokos.utils.xml.service.XMLToService;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public class XMLTableToList implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String ROW_TAG_NAME = "Riga";

	public static <T> List<T> extract(TableTransformer<XMLEventReader, T> transformer, XMLEventReader xmlEventReader,
			OutputStream stream, final TelbetixDataStructurePrinter printer) throws XMLStreamException {
		// Searches for a service header and uses no exit tag.
		return extract(transformer, xmlEventReader, stream, printer, true, null);
	}

	public static <T> List<T> extract(TableTransformer<XMLEventReader, T> transformer, XMLEventReader xmlEventReader,
			OutputStream stream, final TelbetixDataStructurePrinter printer, boolean searchService, String exitIfTagName)
			throws XMLStreamException {
		// When searchService is false, the reader is not touched here. When no service is searched
		// or found, a default with empty texts and '.' and ',' separators is used.
		Service service = searchService ? XMLToService.extractService(xmlEventReader) : null;
		if (service == null) {
			service = new Service();
			service.setServizio("");
			service.setFunzione("");
			service.setTitolo1("");
			service.setTitolo2("");
			service.setGroupingSeparator('.');
			service.setDecimalSeparator(',');
		}

		// Keeps a table already set on the transformer, such as the one XMLToTelbetixTable
		// supplies, and creates one only when none is set.
		if (null == transformer.getTelbetixTable()) {
			transformer.setTelbetixTable(new TelbetixTable());
		}

		// The column scan stops at the first element other than "Colonna", for example the first
		// "Riga". That element is left unconsumed for the row scan below.
		transformer.setColumnsMap(TelbetixTableUtils.extractColumns(xmlEventReader, stream, printer, exitIfTagName));

		return XMLToList.extractList(transformer, ROW_TAG_NAME, xmlEventReader, stream, printer, exitIfTagName);

	}

	/**
	 * Returns null for no rows, the single element for exactly one row, and throws
	 * NotUniqueObjectException for two or more. It always searches for a service header first.
	 */
	public static <T> T extractUnique(TableTransformer<XMLEventReader, T> transformer, XMLEventReader reader, OutputStream stream, final TelbetixDataStructurePrinter printer) throws XMLStreamException {
		List<T> list = extract(transformer, reader, stream,printer);
		if (0 == list.size()) {
			return null;
		} else if (1 == list.size()) {
			return list.get(0);
		} else {
			throw new NotUniqueObjectException();
		}
	}

}
