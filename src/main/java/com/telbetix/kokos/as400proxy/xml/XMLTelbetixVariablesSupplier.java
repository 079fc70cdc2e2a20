/*
 * Reads a Variables element into a flat list. Each child start element of any name gives zero or
 * more variables, one per attribute ending in .Var or named Value.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Variables: for each SetVar (Name, then Xxx.Var attributes) one variable per Xxx.Var, of type Xxx;
 * a Value attribute gives a variable without type.
 */
public class XMLTelbetixVariablesSupplier implements XMLTelbetixDataSupplier<List<TelbetixVariable>> {

	private final XMLTelbetixDataStructureCallback callback;
	private final ExecutionContext context;

	public XMLTelbetixVariablesSupplier(XMLTelbetixDataStructureCallback callback, ExecutionContext context) {
		this.callback = callback;
		this.context = context;
	}

	@Override
	public List<TelbetixVariable> handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		List<TelbetixVariable> variables = new ArrayList<>();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Variables"))
				break;
			if (!event.isStartElement())
				continue;
			Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(event.asStartElement().getAttributes());
			// A missing Name gives variables with a null name; the name is shared by every
			// variable taken from the element.
			String name = attributes.get("Name");
			attributes.forEach((key, value) -> {
				// Example: Name="X" NUM.Var="5" Value="a" gives X of type NUM with 5 and X without
				// type with a, in the attribute map's order; the four-character ".Var" suffix is
				// cut off to give the type.
				if (key.endsWith(".Var") || key.equals("Value")) {
					TelbetixVariable variable = new TelbetixVariable();
					variable.setName(name);
					variable.setType(key.equals("Value") ? null : key.substring(0, key.length() - 4));
					variable.setValue(value);
					variables.add(variable);
				}
			});
		}
		return variables;
	}
}
