package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLDSLHandler {

  private static final String ATTR_CONTROL = "Control";

  public record DslXmlResult(String cdataContent, String edtControl) {}

  /**
   * Parses the XML only to:
   *
   * <ul>
   *   <li>Extract CDATA from the &lt;Contenuto&gt; node.
   *   <li>Extract the Control attribute from the &lt;EDT&gt; node.
   * </ul>
   *
   * Any other &lt;Contenuto&gt; nodes will also go through the CDATA extraction,
   * and the last &lt;EDT&gt; with an attribute Control is considered.
   *
   * @param xml raw XML string
   * @return record with content + Control attribute (if found)
   * @throws Exception in case of XML parsing error
   */
  public static DslXmlResult handle(String xml) throws Exception {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Coalescing merges adjacent text and CDATA events, so one Contenuto body arrives as few
    // character events rather than many fragments.
    factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    // External entities are not resolved, so the input cannot pull in outside resources while
    // parsing.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

    XMLEventReader reader = factory.createXMLEventReader(new StringReader(xml));

    // Starts empty rather than null, so the replace below is always safe when no Contenuto is
    // found.
    String cdataContent = "";
    String edtControl = null;

    while (reader.hasNext()) {
      XMLEvent event = reader.nextEvent();
      if (!event.isStartElement()) continue;

      StartElement startElement = event.asStartElement();
      String localName = startElement.getName().getLocalPart();

      if ("Contenuto".equals(localName)) {

        // Leggo il contenuto dentro <Contenuto> (solitamente CDATA)
        StringBuilder sb = new StringBuilder();
        // Consumes events up to the matching end tag; the outer loop therefore never sees nested
        // elements of Contenuto, and a later Contenuto overwrites this one.
        while (reader.hasNext()) {

          XMLEvent inner = reader.nextEvent();

          if (inner.isEndElement()
              && "Contenuto".equals(inner.asEndElement().getName().getLocalPart())) break;

          if (inner.isCharacters()) {
            sb.append(inner.asCharacters().getData());
          }
        }

        cdataContent = sb.toString();

      } else if ("EDT".equals(localName)) {

        // Leggo il primo attributo Control dell'elemento
        Iterator<Attribute> attrs = startElement.getAttributes();
        while (attrs.hasNext()) {
          Attribute attr = attrs.next();

          // Only the first Control attribute of an EDT counts, but a later EDT with Control
          // replaces an earlier value.
          if (ATTR_CONTROL.equals(attr.getName().getLocalPart())) {
            edtControl = attr.getValue();
            break;
          }
        }
      }
    }

    reader.close();
    // Each literal "<br>" in the content becomes a newline, e.g. "a<br>b" yields "a" and "b" on
    // two lines.
    return new DslXmlResult(cdataContent.replace("<br>", "\n"), edtControl);
  }

  /**
   * Parses the XML into the first level of subnodes and returns their values as a list of strings.
   *
   * @param xml raw XML string
   * @return list of first level node values
   * @throws Exception in case of XML parsing error
   */
  public static List<String> handleList(String xml) throws Exception {
    try (InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLEventReader reader = factory.createXMLEventReader(is);
      // The cast assumes the default Fun builder's component maps to a tree structure; any other
      // type fails with ClassCastException.
      TelbetixDataTree data =
          (TelbetixDataTree)
              new XMLTelbetixDataStructureHandler(List.of(), new ExecutionContext())
                  .handle(reader, Fun.builder(), null);
      return data.getChildren().stream().map(TelbetixDataCell::getValue).toList();
    }
  }
}
