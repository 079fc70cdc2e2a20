/*
 * Contract for filling a given target object from an XML element start event.
 */
package com.telbetix.kokos.as400proxy.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

public interface XMLTelbetixDataConsumer<T> {
	void handleStartElement(T field, XMLEventReader reader, StartElement xmlEvent) throws Exception;
}
