/*
 * Turns one Riga element into a row by splitting its Fld attribute against the cell arguments
 * given at construction, which come from the grid read before it.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixRowConverter;

import java.util.LinkedHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * Riga: the values of Fld, separated by |, one per column in grid order; null without columns.
 */
public class XMLTelbetixRowSupplier extends AbstractXMLTelbetixCellSupplier implements XMLTelbetixDataSupplier<TelbetixDataRow> {

	public XMLTelbetixRowSupplier(LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap, String decimalSeparator,
			String groupingSeparator) {
		super(cellArgsMap, decimalSeparator, groupingSeparator);
	}

	@Override
	public TelbetixDataRow handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		// A missing Fld gives ""; the attribute is read from the start event before the element is
		// skipped.
		String fields = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes()).getOrDefault("Fld", "");
		XMLDataStructureUtil.skipElement(reader, xmlEvent.getName().getLocalPart());
		// Runs before each conversion, on the cell arguments passed at construction, which the
		// converter then reads.
		applySeparatorsToCellArgs();
		return LegacyTelbetixRowConverter.convert(fields, cellArgsMap);
	}
}
