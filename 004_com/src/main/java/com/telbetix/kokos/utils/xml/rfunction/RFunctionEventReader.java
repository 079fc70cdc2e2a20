/*
 * Wraps an XMLEventReader so that pulling events also captures RFunction content. Each nextEvent
 * peeks ahead and, when an RFunction start element is next, stores what XMLToRFunction reads.
 * Draining with flush leaves the field holding the last RFunction met.
 */
package com.telbetix.kokos.utils.xml.rfunction;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFunctionEventReader extends EventReaderDelegate {
	private static final Logger LOGGER = LoggerFactory.getLogger(RFunctionEventReader.class);
	private static final String RFUNCTION_TAG_NAME = "RFunction";

	private RFunction RFunction;

	public RFunctionEventReader(XMLEventReader reader) {
		super(reader);
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		checkEvent();
		return super.nextEvent();
	}

	private XMLEvent checkEvent() throws XMLStreamException {
		final XMLEvent event = super.peek();
		if (null != event && event.isStartElement()) {
			final StartElement startElement = event.asStartElement();
			final String eventName = startElement.getName().getLocalPart();
			if (RFUNCTION_TAG_NAME.equals(eventName)) {
				LOGGER.debug("Reading rfunction...");
				// Passing the parent keeps apply's own reads from re-entering this check. Because
				// apply consumes the start tag, super.nextEvent then returns the event apply
				// stopped on, typically the text, not the RFunction start element.
				final RFunction rFunction = XMLToRFunction.apply(getParent());
				setRFunction(rFunction);
			}
		}

		return event;
	}

	public void flush() throws XMLStreamException {
		while (hasNext())
			nextEvent();
	}

	public RFunction getRFunction() {
		return RFunction;
	}

	public void setRFunction(final RFunction rFunction) {
		this.RFunction = rFunction;
	}
}
