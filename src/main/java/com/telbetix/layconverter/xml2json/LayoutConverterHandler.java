/*
 * SAX callback handler that builds a Layout tree from Layout, Sez and Fld elements. Each start
 * event creates the matching object and copies the element's attributes into it, and each end
 * event attaches the finished object to its parent. Only one current format, section and field are
 * held at a time, so the input must nest as Layout > Sez > Fld. The parser must call startDocument
 * before any Layout end event, and getLayout is read after parsing finishes.
 */
package com.telbetix.layconverter.xml2json;

import com.telbetix.layconverter.xml2json.dto.Layout;
import com.telbetix.layconverter.xml2json.dto.LayoutField;
import com.telbetix.layconverter.xml2json.dto.LayoutFormat;
import com.telbetix.layconverter.xml2json.dto.LayoutSection;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LayoutConverterHandler extends DefaultHandler
{
    /**
     * Root of the result; a new one replaces it at every startDocument, so one handler instance
     * holds only the last parsed document.
     */
    Layout                  layout;
    LayoutFormat            format;
    LayoutSection           section;
    LayoutField             field;
    /**
     * Scratch reference to the attribute map of whichever object the latest start event created;
     * it is refilled in place rather than replaced.
     */
    Map<String, String>     layoutAttributes;

    @Override
    public void startDocument()
    {
        layout = new Layout();
    }

    @Override
    public void endDocument()
    {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Element names other than these three fall through the switch and are ignored, along with
        // their attributes.
        switch (qName)
        {
        case "Layout":
            format = new LayoutFormat();
            layoutAttributes = format.getAttributes();
            layoutAttributes.clear();
            // Copies every attribute under its qualified name, so prefixed names keep their prefix
            // as part of the key.
            for (int i = 0; i < attributes.getLength(); i++)
            {
                layoutAttributes.put(attributes.getQName(i), attributes.getValue(i));
            }
            format.setAttributes(layoutAttributes);
            break;
        case "Sez":
            section = new LayoutSection();
            layoutAttributes = section.getAttributes();
            layoutAttributes.clear();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                layoutAttributes.put(attributes.getQName(i), attributes.getValue(i));
            }
            section.setAttributes(layoutAttributes);
            break;
        case "Fld":
            field = new LayoutField();
            layoutAttributes = field.getAttributes();
            layoutAttributes.clear();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                layoutAttributes.put(attributes.getQName(i), attributes.getValue(i));
            }
            field.setAttributes(layoutAttributes);
            break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        switch (qName)
        {
        case "Layout":
        {
            // Objects are attached only when their element closes, bottom-up: for
            // <Layout><Sez><Fld/></Sez></Layout> the field joins the section, then the section
            // joins the format, then the format joins the layout. Each further Layout element adds
            // one more format.
            layout.getFmts().add(format);
            break;
        }
        case "Sez":
        {
            format.getSections().add(section);
            break;
        }
        case "Fld":
        {
            section.getFields().add(field);
            break;
        }
        }
    }

    public Layout getLayout()
    {
        return layout;
    }
}
