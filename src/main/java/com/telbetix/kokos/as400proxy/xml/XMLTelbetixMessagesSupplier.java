/*
 * Collects the Messaggio children of a Messaggi element, each read by a new message supplier that
 * consumes its own element. Other start elements are passed over, and the Messaggi end tag, in any
 * case, stops the loop.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Messaggi: its Messaggio elements.
 */
public class XMLTelbetixMessagesSupplier implements XMLTelbetixDataSupplier<List<TelbetixMessage>> {

	@Override
	public List<TelbetixMessage> handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		List<TelbetixMessage> messages = new ArrayList<>();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Messaggi"))
				break;
			// Matched in any case, so messaggio counts too.
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Messaggio"))
				messages.add(new XMLTelbetixMessageSupplier().handleStartElement(reader, event.asStartElement()));
		}
		return messages;
	}
}
