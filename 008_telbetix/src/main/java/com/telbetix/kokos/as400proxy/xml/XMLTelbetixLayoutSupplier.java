package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.LayoutNode;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Layout: the element and its nested elements, with their attributes, as a tree.
 */
public class XMLTelbetixLayoutSupplier implements XMLTelbetixDataSupplier<LayoutNode> {

	@Override
	public LayoutNode handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		LayoutNode node = new LayoutNode(xmlEvent.getName().getLocalPart(),
				XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes()));
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement())
				break;
			if (event.isStartElement())
				node.getChildren().add(handleStartElement(reader, event.asStartElement()));
		}
		return node;
	}
}
