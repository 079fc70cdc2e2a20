/*
 * Collects SetVar expression attributes found inside a Variables element into a new
 * TelbetixVariables, reading a StAX stream from its current position; VariablesEventReader calls
 * it when the next event is a Variables start tag. Each attribute value found is appended to the
 * list for its prefix. Reading stops at the Variables end tag, which is left unconsumed.
 */
package com.telbetix.kokos.utils.xml.setup;

import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLToSetupVariables implements Function<XMLEventReader, TelbetixVariables> {

    private static final String SET_VAR_TAG_NAME = "SetVar";
    private static final String SSC_ATTR_NAME = "Ssc.Var";
    private static final String SCH_ATTR_NAME = "Sch.Var";
    private static final String SEC_ATTR_NAME = "Sec.Var";
    private static final String LOO_ATTR_NAME = "Loo.Var";
    private static final String COM_ATTR_NAME = "Com.Var";
    private static final String VARIABLES_TAG_NAME = "Variables";

    public XMLToSetupVariables() {
    }

    /**
     * Does nothing when the attribute is absent; a name that matches none of the five cases is
     * ignored as well.
     */
    private static void addExpression(TelbetixVariables variables, StartElement node, String attributeName) {
        Attribute attr = node.getAttributeByName(new QName(attributeName));
        if (null != attr) {
            String expr = attr.getValue();
            if (null != expr) {
                switch (attributeName) {
                    case SSC_ATTR_NAME:
                        variables.getSscExpressions().add(expr);
                        break;
                    case SCH_ATTR_NAME:
                        variables.getSchExpressions().add(expr);
                        break;
                    case SEC_ATTR_NAME:
                        variables.getSecExpressions().add(expr);
                        break;
                    case LOO_ATTR_NAME:
                        variables.getLooExpressions().add(expr);
                        break;
                    case COM_ATTR_NAME:
                        variables.getComExpressions().add(expr);
                }
            }
        }
    }

    @Override
    public TelbetixVariables apply(XMLEventReader reader) {
        TelbetixVariables variables = new TelbetixVariables();
        try {
            for (; ; ) {
                XMLEvent event = reader.peek();

                // A null peek means the stream has ended, so the partly filled result is returned.
                if (null == event) {
                    break;
                }

                if (event.isStartElement()) {
                    StartElement element = event.asStartElement();
                    if (SET_VAR_TAG_NAME.equalsIgnoreCase(element.getName().getLocalPart())) {
                        addExpression(variables, element, "Ssc.Var");
                        addExpression(variables, element, "Sec.Var");
                        addExpression(variables, element, "Sch.Var");
                        addExpression(variables, element, "Loo.Var");
                        addExpression(variables, element, "Com.Var");
                    }

                } else if (event.isEndElement() && VARIABLES_TAG_NAME.equalsIgnoreCase(event.asEndElement().getName().getLocalPart())) {
                    break;
                }

                if (!reader.hasNext()) {
                    break;
                }

                // Each event is inspected through peek and only then consumed, which is why the
                // end tag that breaks the loop stays in the reader.
                reader.nextEvent();

            }
        } catch (XMLStreamException e) {
            // Wrapped as an unchecked exception because Function.apply cannot throw checked
            // exceptions.
            throw new RuntimeException(e);
        }

        return variables;
    }
}
