/*
 * Builds a Service from the attributes of the next Service start element in a StAX stream.
 * extractService first calls moveUntilStartTag to advance the shared reader, which stops on a
 * Service or stop-list start element and leaves it unconsumed. It then copies up to six attributes
 * onto a new Service. A Griglia start element ends the search with no result.
 */
package com.telbetix.kokos.utils.xml.service;

import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLToService {
	private static final String SERVICE = "Service";
	private static final String GROUPING_SEPARATOR_ATTR_NAME = "TSep";
	private static final String DECIMAL_SEPARATOR_ATTR_NAME = "DSep";
	private static final String FUNZIONE_ATTR_NAME = "Funzione";
	private static final String SERVIZIO_ATTR_NAME = "Servizio";
	private static final String TITOLO1 = "Titolo1";
	private static final String TITOLO2 = "Titolo2";

	/**
	 * Returns null when no element is found or Griglia comes first; a stop-list element found
	 * instead is read as if it were the Service. Attributes are looked up by name without a
	 * namespace, and blank or whitespace-only values are left unset.
	 */
	public static Service extractService(XMLEventReader xmlEventReader, String... stopIfStartElements) throws XMLStreamException {
		Service s = null;

		final StartElement startElement = moveUntilStartTag(xmlEventReader, SERVICE, stopIfStartElements);

		if (null != startElement) {
			s = new Service();

			final QName groupingSeparatorQName = new QName(GROUPING_SEPARATOR_ATTR_NAME);
			final Attribute groupingSeparatorAttribute = startElement.getAttributeByName(groupingSeparatorQName);

			if (null != groupingSeparatorAttribute && !groupingSeparatorAttribute.getValue().trim().isEmpty()) {
				// Only the first character of the trimmed value is kept: TSep=" . " gives '.', and
				// DSep=",x" gives ','.
				s.setGroupingSeparator(groupingSeparatorAttribute.getValue().trim().charAt(0));
			}

			final QName decimalSeparatorQName = new QName(DECIMAL_SEPARATOR_ATTR_NAME);
			final Attribute decimalSeparatorAttribute = startElement.getAttributeByName(decimalSeparatorQName);

			if (null != decimalSeparatorAttribute && !decimalSeparatorAttribute.getValue().trim().isEmpty()) {
				s.setDecimalSeparator(decimalSeparatorAttribute.getValue().trim().charAt(0));
			}

			final QName funzioneQName = new QName(FUNZIONE_ATTR_NAME);
			final Attribute funzioneAttribute = startElement.getAttributeByName(funzioneQName);

			if (null != funzioneAttribute && !funzioneAttribute.getValue().trim().isEmpty()) {
				// Unlike the separators, the value is stored untrimmed, so Funzione=" calc " keeps
				// its spaces; the trim only decides whether it is blank.
				s.setFunzione(funzioneAttribute.getValue());
			}

			final QName servizioQName = new QName(SERVIZIO_ATTR_NAME);
			final Attribute servizioAttribute = startElement.getAttributeByName(servizioQName);

			if (null != servizioAttribute && !servizioAttribute.getValue().trim().isEmpty()) {
				s.setServizio(servizioAttribute.getValue());
			}

			final QName titolo1QName = new QName(TITOLO1);
			final Attribute titolo1Attribute = startElement.getAttributeByName(titolo1QName);

			if (null != titolo1Attribute && !titolo1Attribute.getValue().trim().isEmpty()) {
				s.setTitolo1(titolo1Attribute.getValue());
			}

			final QName titolo2QName = new QName(TITOLO2);
			final Attribute titolo2Attribute = startElement.getAttributeByName(titolo2QName);

			if (null != titolo2Attribute && !titolo2Attribute.getValue().trim().isEmpty()) {
				s.setTitolo2(titolo2Attribute.getValue());
			}
		}

		return s;
	}

	private static boolean isStartWithName(final XMLEvent event, final String... tags) {
		return null != event && event.isStartElement() && Arrays.asList(tags).contains(event.asStartElement().getName().getLocalPart());
	}

	private static StartElement moveUntilStartTag(XMLEventReader eventReader, String elementTagName, final String... stopIfStartElements)
			throws XMLStreamException {
		StartElement foundEvent = null;
		while (true) {
			final XMLEvent event = eventReader.peek();
			if (null != event) {
				// Checked before the stop list, so Griglia ends the search with null even when it
				// is listed in stopIfStartElements.
				if (isStartWithName(event, "Griglia")) {
					break;
				} else if (isStartWithName(event, stopIfStartElements)
						|| (event.isStartElement() && elementTagName.equals(event.asStartElement().getName().getLocalPart()))) {
					foundEvent = event.asStartElement();
					break;
				}
			}

			// Advances only after a miss, so a match is returned while it is still the reader's
			// next event, and the caller's next read yields that start element.
			if (eventReader.hasNext()) {
				eventReader.nextEvent();
			} else {
				break;
			}
		}
		return foundEvent;
	}
}
