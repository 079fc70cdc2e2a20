package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.as400proxy.model.ServiceNode;

import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * Service: the number separators of the answer (DSep decimal, TSep grouping); a missing one keeps
 * the one in force.
 */
public class XMLTelbetixServiceSupplier implements XMLTelbetixDataSupplier<ServiceNode> {

	@Override
	public ServiceNode handleStartElement(XMLEventReader reader, StartElement xmlEvent) {
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());
		String decimal = attributes.get("DSep");
		String grouping = attributes.get("TSep");
		// An empty DSep or TSep counts as missing and falls back to XMLFormatConfig. The element's
		// content is not read, so the reader stays just past the start tag.
		return new ServiceNode(decimal == null || decimal.isEmpty() ? XMLFormatConfig.getDecimalSeparator() : decimal,
				grouping == null || grouping.isEmpty() ? XMLFormatConfig.getGroupingSeparator() : grouping);
	}
}
