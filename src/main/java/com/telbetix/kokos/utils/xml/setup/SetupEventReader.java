/*
 * Wraps an XMLEventReader and, as events are pulled through nextEvent, hands the stream to
 * XMLToSetup.transform whenever the next event starts a Setup element. It keeps the resulting
 * Setup for getSetup. flush drains the stream, and a later Setup element replaces an earlier one.
 */
package com.telbetix.kokos.utils.xml.setup;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupEventReader extends EventReaderDelegate {
	private static final Logger LOGGER = LoggerFactory.getLogger(SetupEventReader.class);
	private static final String SETUP_TAG_NAME = "Setup";

	private Setup setup;

	public SetupEventReader(XMLEventReader reader) {
		super(reader);
	}

	private XMLEvent checkEvent() throws XMLStreamException {
		XMLEvent xmlEvent = super.peek();
		if (null != xmlEvent && xmlEvent.isStartElement()) {
			final StartElement startElement = xmlEvent.asStartElement();
			final String eventName = startElement.getName().getLocalPart();
			
			// The name match ignores case, so setup and SETUP also trigger it. transform gets the
			// parent reader, so its reads bypass this check.
			if (SETUP_TAG_NAME.equalsIgnoreCase(eventName)) {
				LOGGER.debug("Reading setup...");
				setSetup(XMLToSetup.transform(getParent()));
			}
		}

		return xmlEvent;
	}

	@Override
	public void close() throws XMLStreamException {
		getParent().close();
	}

	public void flush() throws XMLStreamException {
		while (hasNext())
			nextEvent();
	}

	public Setup getSetup() {
		return setup;
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		checkEvent();
		return super.nextEvent();
	}

	void setSetup(Setup setup) {
		this.setup = setup;
	}
}
