package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.DynamicAttributeMap;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * Helpers of the suppliers: element attributes as a map, attributes no supplier reads kept on the
 * result, and skipping to the end of an element.
 */
public class XMLDataStructureUtil {

	private XMLDataStructureUtil() {
	}

	public static Map<String, String> attributesToMap(Iterator<Attribute> attributes) {
		Map<String, String> map = new LinkedHashMap<>();
		// Keys are local names, so namespace prefixes are dropped. A repeated local name keeps its
		// first position but takes the last value.
		attributes.forEachRemaining(a -> map.put(a.getName().getLocalPart(), a.getValue()));
		return map;
	}

	/**
	 * Each attribute that is not a constant of managedAttributes goes to the target: a cell's data,
	 * a dynamic attribute, or else the target's String setter of that name (set + attribute).
	 */
	public static void completesDataStructureWithUnmanagedAttributes(Object target, Map<String, String> attributes,
			Class<? extends Enum<?>> managedAttributes) {
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			// The match is against the exact, case-sensitive constant name.
			if (Arrays.stream(managedAttributes.getEnumConstants()).anyMatch(c -> c.name().equals(name)))
				continue;
			if (target instanceof TelbetixDataCell cell) {
				cell.setDataAttribute(name, entry.getValue());
			} else if (target instanceof DynamicAttributeMap dynamic) {
				dynamic.setDynamicAttribute(name, entry.getValue());
			} else {
				try {
					// The setter must be public and take a single String; for example, "title"
					// maps to setTitle(String). A setter that throws is also caught below and
					// ignored.
					Method setter = target.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
					setter.invoke(target, entry.getValue());
				} catch (ReflectiveOperationException e) {
					// No place for this attribute.
				}
			}
		}
	}

	/**
	 * Reads past the end of the element whose start was just read (nested elements of the same name
	 * included).
	 */
	public static void skipElement(XMLEventReader reader, String name) throws XMLStreamException {
		// Depth starts at 1 because the caller has already consumed the start tag. Only tags with
		// the same local name change the depth. If the stream ends first, this returns without
		// error.
		int depth = 1;
		while (reader.hasNext() && depth > 0) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(name))
				depth++;
			else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(name))
				depth--;
		}
	}
}
