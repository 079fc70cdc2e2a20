/*
 * Checks that XMLToTelbetixStyle.transform reads the Style elements inside one Styles block into a
 * map keyed by Name. Each value is the style's kept attributes, and transform stops at the closing
 * Styles tag.
 */
package it.zenviro.transformer.style;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

class XMLToTelbetixStyleTest {

    @Test
    void readsNamedStylesUpToTheEndOfStyles() throws Exception {
        // A Style after </Styles> is included to prove the reader stops at the end of the block.
        XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(
                "<Page><Styles><Style Name=\"BIG\" FontSize=\"20\" FontBold=\"Yes\" Other=\"x\"/>"
                        + "<Style Name=\"RED\" FontColor=\"R255G0B0\"/></Styles><Style Name=\"AFTER\"/></Page>"));

        Map<String, Map<String, String>> styles = XMLToTelbetixStyle.transform(reader);

        // Other is dropped and Name becomes the key, so only the style attributes remain.
        assertEquals(Map.of("FontSize", "20", "FontBold", "Yes"), styles.get("BIG"));
        assertEquals(Map.of("FontColor", "R255G0B0"), styles.get("RED"));
        // Two styles, because AFTER lies outside the block.
        assertEquals(2, styles.size());
        // the reader is left on the closing Styles tag
        assertEquals("Styles", reader.peek().asEndElement().getName().getLocalPart());
    }
}
