/*
 * Turns RFunction XML into RFunction objects in one of two ways: by advancing a StAX reader to the
 * element and taking its first text, or by cutting the text between literal tags out of a string.
 * apply relies on moveUntilStartTag, which skips events until a matching start element is next and
 * leaves it unconsumed, so apply can walk from that element to its text.
 */
package com.telbetix.kokos.utils.xml.rfunction;

import java.util.Arrays;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLToRFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger(XMLToRFunction.class);
    private static final String RFUNCTION_TAG_NAME = "RFunction";
    private static final String RFUNCTION_START_TAG = "<" + RFUNCTION_TAG_NAME + ">";
    private static final String RFUNCTION_END_TAG = "</" + RFUNCTION_TAG_NAME + ">";

    /**
     * Never returns null. If the reader runs out before a match, or the element has no text before
     * its end tag, the RFunction comes back with fun unset. Stream errors are rethrown unchecked.
     */
    public static RFunction apply(final XMLEventReader reader, String... stopIfStartElements) {
        RFunction rFunction = new RFunction();
        try {
            StartElement startElement = moveUntilStartTag(reader, RFUNCTION_TAG_NAME, stopIfStartElements);
            if (null != startElement) {
                // Consumes the start tag and any non-text events up to the first characters event
                // or the element's own end tag. That text is only peeked, so the reader stays positioned on it.
                XMLEvent next = reader.peek();
                while (null != next && !next.isCharacters()
                        && !(next.isEndElement() && startElement.getName().equals(next.asEndElement().getName()))) {
                    reader.nextEvent();
                    next = reader.peek();
                }
                if (null != next && next.isCharacters()) {
                    rFunction.setFun(next.asCharacters().getData());
                }
            }
        } catch (final XMLStreamException e) {
            throw new RuntimeException(e);
        }

        return rFunction;
    }

    /**
     * Returns the first start element whose local name is elementTagName or appears in
     * stopIfStartElements, still unconsumed as the reader's next event. Returns null once the
     * reader has no more events. With no stop names, isStartWithName matches nothing.
     */
    private static StartElement moveUntilStartTag(XMLEventReader eventReader, String elementTagName, final String... stopIfStartElements)
            throws XMLStreamException {
        StartElement foundEvent = null;
        while (true) {
            final XMLEvent event = eventReader.peek();
            if (null != event && (
                    isStartWithName(event, stopIfStartElements)
                            ||
                            (event.isStartElement() && elementTagName.equals(event.asStartElement().getName().getLocalPart()))
            )) {
                foundEvent = event.asStartElement();
                break;
            }

            if (eventReader.hasNext()) {
                eventReader.nextEvent();
            } else {
                break;
            }
        }
        return foundEvent;
    }

    private static boolean isStartWithName(final XMLEvent event, final String... tags) {
        return null != event && event.isStartElement() && Arrays.asList(tags).contains(event.asStartElement().getName().getLocalPart());
    }

    public static RFunction extractRFunctionFromString(String xml) {
        RFunction rfunction = null;

        // Matches only the exact literal <RFunction>, so a tag with attributes or a prefix is not
        // found and null is returned. Example: "<a><RFunction>x+1</RFunction></a>" gives fun
        // "x+1". Without a closing tag, substringBetween yields null.
        if (xml != null && xml.contains(RFUNCTION_START_TAG)) {
            rfunction = new RFunction();
            rfunction.setFun(StringUtils.substringBetween(xml, RFUNCTION_START_TAG, RFUNCTION_END_TAG));
        }
        return rfunction;
    }
}
