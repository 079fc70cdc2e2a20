/*
 * Reads the children of an Actions element as a list, with one action per child start element,
 * until the matching Actions end tag.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Actions: one action per child element.
 */
public class XMLTelbetixActionsSupplier implements XMLTelbetixDataSupplier<List<TelbetixAction>> {

	@Override
	public List<TelbetixAction> handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		List<TelbetixAction> actions = new ArrayList<>();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			// Only an end tag named Actions, in any letter case, closes the list; end tags of the
			// children do not.
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Actions"))
				break;
			if (event.isStartElement()) {
				actions.add(new XMLTelbetixActionSupplier().handleStartElement(reader, event.asStartElement()));
				// Reads up to this child's end tag, so no element nested inside the action is
				// taken as another action.
				XMLDataStructureUtil.skipElement(reader, event.asStartElement().getName().getLocalPart());
			}
		}
		return actions;
	}
}
