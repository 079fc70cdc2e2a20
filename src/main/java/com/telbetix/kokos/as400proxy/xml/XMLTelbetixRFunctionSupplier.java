/*
 * Reads an RFunction element's text up to the first end tag, joining every character chunk and
 * trimming the result; an empty element gives "".
 */
package com.telbetix.kokos.as400proxy.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * RFunction: the FUN the answer redirects to, its text.
 */
public class XMLTelbetixRFunctionSupplier implements XMLTelbetixDataSupplier<String> {

	@Override
	public String handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		StringBuilder text = new StringBuilder();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement())
				break;
			if (event.isCharacters())
				text.append(event.asCharacters().getData());
		}
		return text.toString().trim();
	}
}
