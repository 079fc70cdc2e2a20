package com.telbetix.kokos.as400proxy.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * Reads the element just started (and its content, up to its end) into a value.
 */
public interface XMLTelbetixDataSupplier<T> {
	/**
	 * Called after the caller has taken the StartElement from the reader; implementations continue
	 * reading from that point.
	 */
	T handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception;
}
