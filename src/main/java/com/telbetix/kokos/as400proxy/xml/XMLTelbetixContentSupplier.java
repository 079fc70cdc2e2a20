package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Extracts the text of the Contenuto node into a node, with the element attributes as data attributes;
 * If the node does not contain any text, the value is empty.
 */
public class XMLTelbetixContentSupplier implements XMLTelbetixDataSupplier<TelbetixDataNode> {

	@Override
	public TelbetixDataNode handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());

		StringBuilder rawContent = new StringBuilder();
		TelbetixDataNodeBuilder builder = TelbetixDataNodeBuilder.builder();
		attributes.forEach(builder::dataAttribute);

		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();

			if (event.isCharacters()) {
				// Every character event is appended, including whitespace between child elements;
				// trimming below removes only the outer whitespace.
				rawContent.append(event.asCharacters());
			}

			// Ends at the first Contenuto end tag; a nested Contenuto would end the read early.
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Contenuto")) {
				break;
			}
		}

		builder.value(rawContent.toString().trim());

		return builder.build();
	}
}
