/*
 * Reads a Griglia element into its column list and, as a side effect, rebuilds the per-column cell
 * arguments kept in this supplier. A grid must be read before getCellArgsMap is handed on for
 * rows, and a later grid replaces the earlier one's arguments.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Griglia: one column per Colonna (Cod, Txt, Lun, IO, Ogg...); the cell arguments of each column,
 * by code, then convert the rows. They stay null until a grid has been read.
 */
public class XMLTelbetixGridSupplier implements XMLTelbetixDataSupplier<List<TelbetixDataColumn>> {

	/**
	 * Keyed by column code in insertion order, which is the order the Colonna elements appear.
	 */
	private LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap;

	public LinkedHashMap<String, LegacyTelbetixCellConverterArgs> getCellArgsMap() {
		return cellArgsMap;
	}

	@Override
	public List<TelbetixDataColumn> handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		List<TelbetixDataColumn> columns = new ArrayList<>();
		// Replaced, not cleared, so a map returned by an earlier getCellArgsMap call keeps the
		// previous grid's arguments.
		cellArgsMap = new LinkedHashMap<>();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			// Matched in any case; only the Griglia end stops the loop, so end tags of nested
			// elements are passed over.
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Griglia"))
				break;
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Colonna")) {
				Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(event.asStartElement().getAttributes());
				// A missing Cod gives id ""; with two columns of the same code both stay in the
				// list, but the later one's cell arguments replace the earlier one's in the map.
				String id = attributes.getOrDefault(LegacyTelbetixColumnConverter.COLUMN_ATTRIBUTE.Cod.name(), "");
				// Txt uses get, not getOrDefault, so a missing title reaches the converter as
				// null.
				columns.add(LegacyTelbetixColumnConverter.convert(id,
						attributes.get(LegacyTelbetixColumnConverter.COLUMN_ATTRIBUTE.Txt.name()),
						LegacyTelbetixColumnConverter.createArgs(attributes)));
				cellArgsMap.put(id, LegacyTelbetixColumnConverter.createCellArgs(attributes));
			}
		}
		return columns;
	}
}
