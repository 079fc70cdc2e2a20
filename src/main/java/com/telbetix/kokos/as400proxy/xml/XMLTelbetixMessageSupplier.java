/*
 * Reads one Messaggio element into a message, skipping its content, and maps the numeric gravity
 * to one of three levels.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * Messaggio (Testo, Gravity 00-99): from 50 an error, from 30 a warning, else information.
 */
public class XMLTelbetixMessageSupplier implements XMLTelbetixDataSupplier<TelbetixMessage> {

	@Override
	public TelbetixMessage handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());
		XMLDataStructureUtil.skipElement(reader, xmlEvent.getName().getLocalPart());
		int gravity;
		try {
			// A missing, blank or non-numeric Gravity becomes 0, so INFO; e.g. " 45 " trims to 45,
			// at least 30 but below 50, giving WARNING, while "7a" falls back to INFO.
			gravity = Integer.parseInt(attributes.getOrDefault("Gravity", "0").trim());
		} catch (NumberFormatException e) {
			gravity = 0;
		}
		return TelbetixMessageBuilder.builder().message(attributes.getOrDefault("Testo", ""))
				.gravity(gravity >= 50 ? TelbetixMessage.TelbetixMessageGravity.ERROR
						: gravity >= 30 ? TelbetixMessage.TelbetixMessageGravity.WARNING : TelbetixMessage.TelbetixMessageGravity.INFO)
				.build();
	}
}
