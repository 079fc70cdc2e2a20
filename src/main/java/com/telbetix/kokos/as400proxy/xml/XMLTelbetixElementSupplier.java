/*
 * Turns one element into a leaf node from its attributes alone and consumes the rest of the
 * element, so the caller's reader resumes after its end tag. Codice and Testo give code and text,
 * or "" when absent. Node and cell arguments are derived from the whole attribute map.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * An element read as a node with the attributes of an Oggetto (Tipo, Parametro, Codice, Testo...),
 * without children; the rest of the element is skipped.
 */
public class XMLTelbetixElementSupplier implements XMLTelbetixDataSupplier<TelbetixDataNode> {

	@Override
	public TelbetixDataNode handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());
		// Attributes are taken from the start event first; the skip then discards any nested
		// elements, so they never become children.
		XMLDataStructureUtil.skipElement(reader, xmlEvent.getName().getLocalPart());
		TelbetixDataNode node = LegacyTelbetixTreeNodeConverter.convert(
				attributes.getOrDefault(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Codice.name(), ""),
				attributes.getOrDefault(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Testo.name(), ""),
				LegacyTelbetixTreeNodeConverter.createNodeArgs(attributes), LegacyTelbetixTreeNodeConverter.createCellArgs(attributes),
				new LinkedHashMap<>());
		// Runs on the built node with the full attribute map and the NODE_ATTRIBUTE names, after
		// conversion, so those names can be told apart from the rest.
		XMLDataStructureUtil.completesDataStructureWithUnmanagedAttributes(node, attributes,
				LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.class);
		return node;
	}
}
