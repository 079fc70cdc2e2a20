/*
 * Reads a table from XML into a new TelbetixTable by running XMLTableToList with an
 * XMLRowTransformer that holds that table.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixTable;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.io.Serializable;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public class XMLToTelbetixTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Searches for a service header and uses no exit tag.
	 */
	public static TelbetixTable toTelbetixTable(XMLEventReader xmlEventReader, OutputStream stream, final TelbetixDataStructurePrinter printer)
			throws XMLStreamException {
		return toTelbetixTable(xmlEventReader, stream, printer, true, null);
	}

	public static TelbetixTable toTelbetixTable(XMLEventReader xmlEventReader, OutputStream stream, final TelbetixDataStructurePrinter printer, boolean searchService,
			String exitIfTagName) throws XMLStreamException {
		TelbetixTable telbetixTable = new TelbetixTable();
		XMLRowTransformer transformer = new XMLRowTransformer();
		// The table is set before extract runs, so extract's null check keeps this same instance
		// instead of creating another.
		transformer.setTelbetixTable(telbetixTable);

		XMLTableToList.extract(transformer, xmlEventReader, stream, printer, searchService, exitIfTagName);
		return telbetixTable;
	}
}
