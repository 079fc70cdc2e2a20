/*
 * Feeds a small layout XML through LayoutConverterHandler as a SAX handler, then checks the Layout
 * it builds. Each Layout element becomes a format, each Sez a section and each Fld a field. Every
 * element keeps its XML attributes in a map keyed by attribute name.
 */
package com.telbetix.layconverter.xml2json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telbetix.layconverter.xml2json.dto.Layout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class LayoutConverterHandlerTest {

    @Test
    void collectsFormatsSectionsAndFields() throws Exception {
        // Two formats: MAIN has one section with two fields, one carrying Txt. MORE has a section
        // with no fields.
        String xml = "<Layouts><Layout Nam=\"MAIN\"><Sez Pos=\"1\"><Fld Nam=\"NAME\" Txt=\"Name\"/><Fld Nam=\"CITY\"/></Sez></Layout>"
                + "<Layout Nam=\"MORE\"><Sez Pos=\"1\"/></Layout></Layouts>";
        LayoutConverterHandler handler = new LayoutConverterHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);

        Layout layout = handler.getLayout();
        assertEquals(2, layout.getFmts().size());
        assertEquals("MAIN", layout.getFmts().getFirst().getAttributes().get("Nam"));
        assertEquals("Name", layout.getFmts().getFirst().getSections().getFirst().getFields().getFirst().getAttributes().get("Txt"));
        assertEquals(2, layout.getFmts().getFirst().getSections().getFirst().getFields().size());
        // A section with no Fld children gets an empty field list, not null.
        assertEquals(0, layout.getFmts().get(1).getSections().getFirst().getFields().size());
    }
}
