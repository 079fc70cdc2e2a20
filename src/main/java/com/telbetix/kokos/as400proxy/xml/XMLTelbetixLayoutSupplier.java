/*
 * Builds a LayoutNode from a Layout start element: name, title and icon come straight from its
 * attributes, and the element tree below it becomes a section tree through the recursive sections
 * method. Each call of sections reads one level of siblings. It returns after consuming the end
 * tag of their parent, so when the outer call returns the reader stands past the Layout end.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Layout (Name, Title, Icon, Horizontal="Yes"): its nested elements are its sections (Id, Dim,
 * Horizontal, the other attributes kept as they are), nested in turn.
 */
public class XMLTelbetixLayoutSupplier implements XMLTelbetixDataSupplier<LayoutNode> {

	@Override
	public LayoutNode handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());
		LayoutNode node = new LayoutNode();
		node.setName(attributes.get("Name"));
		node.setTitle(attributes.get("Title"));
		node.setIcon(attributes.get("Icon"));
		TelbetixLayout layout = new TelbetixLayout();
		// Only "Yes" in any case sets horizontal; a missing attribute or any other value gives
		// false.
		layout.setHorizontal("Yes".equalsIgnoreCase(attributes.get("Horizontal")));
		layout.setSections(sections(reader));
		node.setLayout(layout);
		return node;
	}

	/**
	 * The first end tag met is the parent's, since each child's own end is consumed by the
	 * recursive call for its contents.
	 */
	private List<TelbetixLayoutSection> sections(XMLEventReader reader) throws Exception {
		List<TelbetixLayoutSection> sections = new ArrayList<>();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			// The end tag stops the loop whatever its name; characters and comments are passed
			// over.
			if (event.isEndElement())
				break;
			if (!event.isStartElement())
				continue;
			TelbetixLayoutSection section = new TelbetixLayoutSection();
			// Names are matched exactly and case-sensitively; e.g. id="x" lands among the dynamic
			// attributes, not in setId.
			XMLDataStructureUtil.attributesToMap(event.asStartElement().getAttributes()).forEach((name, value) -> {
				switch (name) {
					case "Id" -> section.setId(value);
					case "Dim" -> section.setDim(value);
					case "Horizontal" -> section.setHorizontal("Yes".equalsIgnoreCase(value));
					default -> section.setDynamicAttribute(name, value);
				}
			});
			List<TelbetixLayoutSection> nested = sections(reader);
			// A leaf keeps its sections unset rather than an empty list.
			if (!nested.isEmpty())
				section.setSections(nested);
			sections.add(section);
		}
		return sections;
	}
}
