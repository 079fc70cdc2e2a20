/*
 * Wraps an XMLEventReader and records the TSep and DSep attributes of Service start elements as
 * events are pulled through nextEvent, defaulting to "." and ",". Each Service seen overwrites the
 * stored values, so after flush drains the stream the getters report the last one.
 */
package com.telbetix.kokos.utils.xml.service;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

public class ServiceEventReader extends EventReaderDelegate {
	private static final String SERVICE_TAG_NAME = "Service";
	private String tSep = ".";
	private String dSep = ",";

	public ServiceEventReader(XMLEventReader reader) {
		super(reader);
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		checkEvent();
		return super.nextEvent();
	}

	private XMLEvent checkEvent() throws XMLStreamException {
		// Only nextEvent runs this check, since peek is not overridden here. Nothing is consumed,
		// so the Service start element is still returned to the caller.
		final XMLEvent event = super.peek();
		if (null != event && event.isStartElement()) {
			final StartElement startElement = event.asStartElement();
			final String eventName = startElement.getName().getLocalPart();
			if (SERVICE_TAG_NAME.equals(eventName)) {
				final Attribute thousandSep = startElement.getAttributeByName(new QName("TSep"));
				final Attribute decimalSep = startElement.getAttributeByName(new QName("DSep"));

				if (null != thousandSep) {
					// The raw value is taken, untrimmed and possibly empty; an absent attribute
					// keeps the earlier or default value.
					tSep = thousandSep.getValue();
				}
				if (null != decimalSep) {
					dSep = decimalSep.getValue();
				}
			}
		}

		return event;
	}

	public void flush() throws XMLStreamException {
		while (hasNext())
			nextEvent();
	}

	public String gettSep() {
		return tSep;
	}

	public String getdSep() {
		return dSep;
	}

}
