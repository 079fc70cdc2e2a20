package com.telbetix.kokos.service.j7.utils.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a Telbetix table in its XML form: {@code <Colonna Cod="..."/>} elements for the columns and
 * {@code <Riga Fld="a|b|c"/>} elements for the rows.
 */
public class TelbetixTableXmlUtils {

    private static final String PIPE_ESCAPE = "_$_PIPE_$_";

    /**
     * Returns the column codes as the first row, then the fields of each Riga, in document order.
     * An XML with no Colonna and no Riga gives an empty list.
     */
    public static List<String[]> telbetixTableToRows(byte[] content) throws XMLStreamException {
        List<String> header = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(content));
        try {
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                String tag = reader.getLocalName();
                if ("Colonna".equals(tag)) {
                    header.add(attribute(reader, "Cod"));
                } else if ("Riga".equals(tag)) {
                    String fld = reader.getAttributeValue(null, "Fld");
                    rows.add(pipeSeparatedFields(fld != null ? fld : attribute(reader, "fld")));
                }
            }
        } finally {
            reader.close();
        }
        if (header.isEmpty() && rows.isEmpty()) {
            return rows;
        }
        rows.addFirst(header.toArray(new String[0]));
        return rows;
    }

    private static String attribute(XMLStreamReader reader, String name) {
        String value = reader.getAttributeValue(null, name);
        return value != null ? value : "";
    }

    /**
     * "a|b||c" gives a, b, an empty string and c; a field holding _$_PIPE_$_ gets a literal pipe.
     */
    private static String[] pipeSeparatedFields(String fld) {
        if (fld.isEmpty()) {
            return new String[0];
        }
        String[] fields = fld.split("\\|", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].replace(PIPE_ESCAPE, "|");
        }
        return fields;
    }
}
