/*
 * Reads the Style elements of an XML event stream into a map from each style's Name to a map of
 * its recognised formatting attributes. transform walks the reader with peek and nextEvent, copies
 * the known attributes of each Style start element as raw strings, and stops at the closing Styles
 * tag or at the end of the stream.
 */
package it.zenviro.transformer.style;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections.map.HashedMap;

public class XMLToTelbetixStyle implements Function<StartElement, Map<String, String>> {

    /**
     * Element and attribute names are matched case-sensitively, and each attribute constant is
     * also the key in the per-style map, so output keys equal the XML attribute names.
     */
    private static final String STYLE_TAG_NAME = "Style";
    private static final String STYLES_TAG_NAME = "Styles";
    private static final String NAME_ATTR_NAME = "Name";
    private static final String FONTNAME_ATTR_NAME = "FontName";
    private static final String FONTCOLOR_ATTR_NAME = "FontColor";
    private static final String BACKCOLOR_ATTR_NAME = "BackColor";
    private static final String FONTSIZE_ATTR_NAME = "FontSize";
    private static final String FONTITALIC_ATTR_NAME = "FontItalic";
    private static final String FONTULINE_ATTR_NAME = "FontULine";
    private static final String FONTBOLD_ATTR_NAME = "FontBold";
    private static final String VALIGN_ATTR_NAME = "VAlign";
    private static final String ALIGN_ATTR_NAME = "Align";
    private static final String BORDERRADIUS_ATTR_NAME = "BorderRadius";
    private static final String TXTORI_ATTR_NAME = "TxtOri";
    private static final String BORDER_ATTR_NAME = "Border";
    private static final String PADDING_ATTR_NAME = "Padding";

    /**
     * For example, <Style Name="Header" FontBold="1" Foo="x"/> yields Header -> {FontBold=1}:
     * unknown attributes are dropped and values are kept as text, not parsed.
     */
    public static Map<String, Map<String, String>> transform(XMLEventReader xmlEventReader) throws XMLStreamException {

        final Map<String, Map<String, String>> telbetixStyles = new HashedMap();

        while (xmlEventReader.hasNext()) {
            // peek leaves the event in the reader and it is consumed at the bottom of the loop,
            // except on the closing Styles tag, where the loop breaks first, so that tag stays as
            // the reader's next event for the caller.
            final XMLEvent xmlEvent = xmlEventReader.peek();

            // QName.toString adds a {namespace} prefix when the element has a namespace URI, so
            // only Style elements with no namespace match.
            if (xmlEvent.isStartElement() &&
                    STYLE_TAG_NAME.equals(xmlEvent.asStartElement().getName().toString())) {

                Map<String, String> currentStyle = new HashedMap();
                String tempName = null;

                Iterator<?> iterator = xmlEvent.asStartElement().getAttributes();
                while (iterator.hasNext()) {
                    Attribute attribute = (Attribute) iterator.next();
                    // Only the local part is compared, so a prefixed attribute such as x:FontName
                    // is treated as FontName.
                    String mAttribute = attribute.getName().getLocalPart();
                    String value = attribute.getValue();
                    if (mAttribute != null) {
                        if (mAttribute.equals(NAME_ATTR_NAME))
                            tempName = value;
                        else if (mAttribute.equals(FONTNAME_ATTR_NAME))
                            currentStyle.put(FONTNAME_ATTR_NAME, value);
                        else if (mAttribute.equals(FONTCOLOR_ATTR_NAME))
                            currentStyle.put(FONTCOLOR_ATTR_NAME, value);
                        else if (mAttribute.equals(BACKCOLOR_ATTR_NAME))
                            currentStyle.put(BACKCOLOR_ATTR_NAME, value);
                        else if (mAttribute.equals(FONTSIZE_ATTR_NAME))
                            currentStyle.put(FONTSIZE_ATTR_NAME, value);
                        else if (mAttribute.equals(FONTITALIC_ATTR_NAME))
                            currentStyle.put(FONTITALIC_ATTR_NAME, value);
                        else if (mAttribute.equals(FONTULINE_ATTR_NAME))
                            currentStyle.put(FONTULINE_ATTR_NAME, value);
                        else if (mAttribute.equals(FONTBOLD_ATTR_NAME))
                            currentStyle.put(FONTBOLD_ATTR_NAME, value);
                        else if (mAttribute.equals(VALIGN_ATTR_NAME))
                            currentStyle.put(VALIGN_ATTR_NAME, value);
                        else if (mAttribute.equals(ALIGN_ATTR_NAME))
                            currentStyle.put(ALIGN_ATTR_NAME, value);
                        else if (mAttribute.equals(BORDERRADIUS_ATTR_NAME))
                            currentStyle.put(BORDERRADIUS_ATTR_NAME, value);
                        else if (mAttribute.equals(TXTORI_ATTR_NAME))
                            currentStyle.put(TXTORI_ATTR_NAME, value);
                        else if (mAttribute.equals(BORDER_ATTR_NAME))
                            currentStyle.put(BORDER_ATTR_NAME, value);
                        else if (mAttribute.equals(PADDING_ATTR_NAME))
                            currentStyle.put(PADDING_ATTR_NAME, value);
                    }
                }
                // A Style without a Name attribute is stored under a null key, and a later Style
                // with the same name replaces the earlier one.
                telbetixStyles.put(tempName, currentStyle);
            }

            if (xmlEvent.isEndElement() &&
                    STYLES_TAG_NAME.equals(xmlEvent.asEndElement().getName().toString())) {
                break;
            }

            if (xmlEventReader.hasNext())
                xmlEventReader.nextEvent();

        }

        return telbetixStyles;
    }

    @Override
    public Map<String, String> apply(StartElement startElement) {
        return null;
    }

}
