/*
 * Turns an Oggetto element and its nested Oggetto elements into a tree of data nodes, converting
 * each node's attributes with the legacy tree-node converter against the column cell args and
 * separators held in the base class. handleStartElement creates the node, writes the separators
 * onto every cell args entry, then recurses for each child Oggetto until it reaches its own end
 * tag. Conversion problems are collected in a message list that callers read through getMessages
 * after the call.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverterArgs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLTelbetixDataNodeSupplier extends AbstractXMLTelbetixCellSupplier implements XMLTelbetixDataSupplier<TelbetixDataNode> {
	private final Language language;

	/** Messages generated during node conversion (e.g. invalid decimal values). */
	private List<TelbetixMessage> messages = new ArrayList<>();

	public XMLTelbetixDataNodeSupplier(LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap,
			String decimalSeparator, String groupingSeparator) {
		// Without a language, the converter receives null.
		this(cellArgsMap, decimalSeparator, groupingSeparator, null);
	}

	public XMLTelbetixDataNodeSupplier(LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap,
			String decimalSeparator, String groupingSeparator, Language language) {
		super(cellArgsMap, decimalSeparator, groupingSeparator);
		this.language = language;
	}

	public List<TelbetixMessage> getMessages() {
		return messages;
	}

	@Override
	public TelbetixDataNode handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		TelbetixDataNode node = createTelbetixDataNode(xmlEvent);

		// Apply separators to cell args before reading the child nodes
		applySeparatorsToCellArgs();

		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();

			if (event.isStartElement()) {
				StartElement childStartElement = event.asStartElement();

				// Matching is case-sensitive here and other child elements are skipped; because
				// the recursive call consumes the child's end tag, the next Oggetto end tag seen
				// at this level is this node's own.
				if (childStartElement.getName().getLocalPart().equals("Oggetto")) {
					TelbetixDataNode childNode = handleStartElement(reader, childStartElement);
					node.getChildren().add(childNode);
				}
			} else if (event.isEndElement()) {
				EndElement endElement = event.asEndElement();
				if (endElement.getName().getLocalPart().equals("Oggetto")) {
					break;
				}
			}
		}

		return node;
	}

	private TelbetixDataNode createTelbetixDataNode(StartElement xmlEvent) throws Exception {
		// Replaced for every node, including each nested child.
		messages = new ArrayList<>();

		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());

		// Codice gives the value and Testo the override text, each empty when absent.
		String value = attributes.getOrDefault(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Codice.name(), "");
		String overrideValue = attributes.getOrDefault(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Testo.name(), "");
		LegacyTelbetixTreeNodeConverterArgs nodeArgs = LegacyTelbetixTreeNodeConverter.createNodeArgs(attributes);
		LegacyTelbetixCellConverterArgs cellArgs = LegacyTelbetixTreeNodeConverter.createCellArgs(attributes);

		TelbetixDataNode node = LegacyTelbetixTreeNodeConverter.convert(
				value, overrideValue, nodeArgs, cellArgs,
				cellArgsMap, language, messages
		);

		// The enum lists the attributes the converter handles, and the helper is given it to tell
		// the rest apart.
		XMLDataStructureUtil.completesDataStructureWithUnmanagedAttributes(node, attributes,
				LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.class);

		return node;
	}
}
