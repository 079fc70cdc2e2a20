/*
 * Reads one Setup element from a StAX event stream into a Setup object, stepping through events
 * with peek and then nextEvent. Program and EDT start tags supply context, title, type and control
 * values. A UserSetups Disabled flag stops Setup attributes from being stored. The first element
 * named after a SetupKey constant is re-serialized as an XML string through an XMLEventWriter.
 * Nested Setup tags are counted, so only the outer closing tag ends the walk, and that tag is left
 * unconsumed.
 */
package com.telbetix.kokos.utils.xml.setup;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLToSetup implements Serializable {

    private static final long serialVersionUID = 1;

    private static final String SETUP_TAG_NAME = "Setup";
    private static final String USERS_SETUP_TAG_NAME = "UserSetups";
    private static final String PROGRAM_TAG_NAME = "Program";
    private static final String CONTEXT_ATTRIBUTE_NAME = "Context";
    private static final String TITLE_ATTRIBUTE_NAME = "Title";
    private static final String DISABLED_ATTRIBUTE_NAME = "Disabled";
    private static final String EDT_TAG_NAME = "EDT";
    private static final String TYPE_ATTRIBUTE_NAME = "Tipo";
    private static final String CONTROL_ATTRIBUTE_NAME = "Control";

    /**
     * Keys attributes by local name only, so two attributes with the same local name in different
     * namespaces keep just the last one read.
     */
    public static Map<String, String> toMap(Iterator<Attribute> iterator) {
        Map<String, String> m = new HashMap<>();
        while (iterator.hasNext()) {
            Attribute attribute = iterator.next();
            String key = attribute.getName().getLocalPart();
            m.put(key, attribute.getValue());
        }
        return m;
    }

    public static Setup transform(XMLEventReader reader) throws XMLStreamException {
        Setup setup = new Setup();

        // Read new event
        XMLEvent current = reader.peek();

        // The reader must be positioned so that peek returns a start element, normally the opening
        // Setup; otherwise asStartElement fails before the loop starts.
        StartElement lastStartElement = current.asStartElement();
        StartElement currentSetupStartElement = current.asStartElement();

        // Counts open Setup tags: with <Setup><X><Setup/></X></Setup> it reaches 2, the inner
        // close drops it to 1, and the outer close returns.
        int numberOfSetupTagOpen = 0;
        boolean isUsersSetupDisabled = false;
        String componentType = null;
        XMLEventWriter eventWriter = null;
        StringWriter sw = null;
        // Names of all SetupKey constants, used to spot the element whose subtree is captured as
        // XML.
        List<String> components = Arrays.stream(SetupKey.values()).map(v -> v.name()).collect(Collectors.toList());
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        // Evaluate event

        while (null != current) {
            if (current.isStartElement()) {

                lastStartElement = current.asStartElement();

                if (SETUP_TAG_NAME.equals(current.asStartElement().getName().getLocalPart())) {
                    numberOfSetupTagOpen++;
                    currentSetupStartElement = current.asStartElement();
                } else if (USERS_SETUP_TAG_NAME.equals(lastStartElement.getName().getLocalPart())) {
                    // A missing Disabled attribute counts as No; only the exact, case-sensitive
                    // value Yes sets the flag.
                    Optional<Attribute> attribute = Optional.ofNullable(lastStartElement.getAttributeByName(new QName(DISABLED_ATTRIBUTE_NAME)));

                    String value = attribute.map(a -> a.getValue()).orElse("No");

                    isUsersSetupDisabled = "Yes".equals(value);

                    setup.setIsUsersSetupDisabled(isUsersSetupDisabled);

                } else if (PROGRAM_TAG_NAME.equals(lastStartElement.getName().getLocalPart())) {
                    Optional<Attribute> attribute = Optional.ofNullable(lastStartElement.getAttributeByName(new QName(CONTEXT_ATTRIBUTE_NAME)));

                    setup.setContext(attribute.map(a -> a.getValue()).orElse(""));
                    Optional<Attribute> title = Optional.ofNullable(lastStartElement.getAttributeByName(new QName(TITLE_ATTRIBUTE_NAME)));

                    setup.setTitle(title.map(a -> a.getValue()).orElse(""));
                } else if (EDT_TAG_NAME.equals(lastStartElement.getName().getLocalPart())) {
                    // EDT is also a SetupKey name, but this branch comes first, so an EDT element
                    // is never captured as component XML.
                    Optional<Attribute> type = Optional.ofNullable(lastStartElement.getAttributeByName(new QName(TYPE_ATTRIBUTE_NAME)));

                    setup.setType(type.map(a -> a.getValue()).orElse(""));
                    Optional<Attribute> control = Optional.ofNullable(lastStartElement.getAttributeByName(new QName(CONTROL_ATTRIBUTE_NAME)));

                    setup.setControl(control.map(a -> a.getValue()).orElse(""));
                } else {
                    String tagName = lastStartElement.getName().getLocalPart();
                    // Only one capture runs at a time: a component element met while another is
                    // open is written into the open capture instead of starting a new one.
                    if (components.contains(tagName) && null == componentType) {
                        componentType = tagName;
                        sw = new StringWriter();
                        eventWriter = outputFactory.createXMLEventWriter(sw);
                    }
                }
            }

            // Sits after the start-tag handling and before the end-tag handling, so the captured
            // string holds both the component's opening and closing tags.
            if (null != eventWriter) {
                eventWriter.add(current);
            }

            if (current.isEndElement()) {
                if (current.asEndElement().getName().getLocalPart().equals(USERS_SETUP_TAG_NAME)) {
                    // Clears only the local flag; the value already passed to setup is kept.
                    isUsersSetupDisabled = false;
                } else if (current.asEndElement().getName().getLocalPart().equals(SETUP_TAG_NAME)) {

                    // True only when no start element came between this Setup's start and end,
                    // that is, the Setup has no child elements; its attributes are then stored
                    // under the component being captured, or under a null key when none is open.
                    if (lastStartElement.getName().getLocalPart().equals(SETUP_TAG_NAME)) {
                        if (currentSetupStartElement != null && !isUsersSetupDisabled) {
                            setup.setAttributes(null == componentType ? null : SetupKey.valueOf(componentType), toMap(currentSetupStartElement.getAttributes()));
                        }
                        currentSetupStartElement = null;
                    }

                    // The outer Setup's end event is peeked but not consumed, so it is still the
                    // reader's next event after return.
                    if (1 == numberOfSetupTagOpen) {
                        // Fine setup
                        return setup;
                    } else {
                        numberOfSetupTagOpen--;
                    }
                } else {
                    // The capture ends at the first end element whose local name equals the
                    // captured component's name.
                    if (null != componentType &&
                            null != eventWriter &&
                            null != sw &&
                            (components.contains(componentType)
                                    && componentType.equals(current.asEndElement().getName().getLocalPart()))) {
                        // Closing the writer first flushes every written event into sw before its
                        // text is read.
                        eventWriter.close();
                        try {
                            setup.setSetupAsXML(SetupKey.valueOf(componentType), sw.toString());
                        } finally {
                            // The finally resets the capture state even if storing the XML throws,
                            // so a later component element can start a new capture.
                            try {
                                sw.close();
                                sw = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            eventWriter = null;
                            componentType = null;
                        }
                    }
                }
            }

            // If the input ends before the outer Setup closes, the partly filled setup is
            // returned.
            if (!reader.hasNext()) {
                break;
            }

            reader.nextEvent();
            current = reader.peek();
        }

        return setup;
    }
}
