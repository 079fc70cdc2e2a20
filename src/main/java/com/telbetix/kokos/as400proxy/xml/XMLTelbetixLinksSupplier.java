/*
 * Reads a Links element into a list of leaf nodes, one per child start element of any name, each
 * read by a new element supplier that consumes the child whole, so grandchildren never reach this
 * loop; the Links end tag, in any case, stops it.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Links: one node per child element.
 */
public class XMLTelbetixLinksSupplier implements XMLTelbetixDataSupplier<List<TelbetixDataNode>> {

	@Override
	public List<TelbetixDataNode> handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		List<TelbetixDataNode> nodes = new ArrayList<>();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Links"))
				break;
			if (event.isStartElement())
				nodes.add(new XMLTelbetixElementSupplier().handleStartElement(reader, event.asStartElement()));
		}
		return nodes;
	}
}
