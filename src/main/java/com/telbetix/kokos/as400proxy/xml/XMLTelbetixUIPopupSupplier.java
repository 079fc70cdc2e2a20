/*
 * Collects the Oggetto children of a UIPopup element as nodes. One node supplier is reused for all
 * of them, built with an empty cell-argument map, the configured separators and the language given
 * at construction.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.lang.Language;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * UIPopup: its Oggetto elements, the buttons of the answer.
 */
public class XMLTelbetixUIPopupSupplier implements XMLTelbetixDataSupplier<List<TelbetixDataNode>> {

	private final Language language;

	public XMLTelbetixUIPopupSupplier(Language language) {
		this.language = language;
	}

	@Override
	public List<TelbetixDataNode> handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		List<TelbetixDataNode> buttons = new ArrayList<>();
		XMLTelbetixDataNodeSupplier nodeSupplier = new XMLTelbetixDataNodeSupplier(new LinkedHashMap<>(),
				XMLFormatConfig.getDecimalSeparator(), XMLFormatConfig.getGroupingSeparator(), language);
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("UIPopup"))
				break;
			// Oggetto matches case-sensitively, while the UIPopup end matches in any case; other
			// elements are passed over, and their content is still read by this loop.
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("Oggetto"))
				buttons.add(nodeSupplier.handleStartElement(reader, event.asStartElement()));
		}
		return buttons;
	}
}
