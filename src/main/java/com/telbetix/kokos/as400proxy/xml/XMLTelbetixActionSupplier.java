/*
 * Builds one action from an element's attributes: Type selects the action type and also carries
 * bracketed key-value pairs, and the pair keyed by the type's own value becomes the parameter,
 * while Exec becomes the command, empty when absent.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

public class XMLTelbetixActionSupplier implements XMLTelbetixDataSupplier<TelbetixAction> {
	/**
	 * Names of the attributes read directly here; the enum class is passed to the
	 * unmanaged-attributes helper at the end.
	 */
	private enum XML_ACTION_ATTRIBUTE {
		Type, Exec
	}

	@Override
	public TelbetixAction handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());

		String typeAttribute = attributes.getOrDefault(XML_ACTION_ATTRIBUTE.Type.name(), TelbetixActionType.EXECUTE.getValue());

		TelbetixActionType actionType = TelbetixActionType.fromString(typeAttribute);

		// Case-insensitive keys let the type value match a bracket key in any case; when no type
		// is found the parameter is empty.
		TreeMap<String, String> parameter = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		parameter.putAll(RegexManager.parseKeyValueBetweenBrackets(typeAttribute));

		String actionTypeParameter = actionType != null ? parameter.getOrDefault(actionType.getValue(), "") : "";

		TelbetixAction action = TelbetixActionBuilder.builder()
				.type(actionType)
				.exec(attributes.getOrDefault(XML_ACTION_ATTRIBUTE.Exec.name(), "")).parameter(actionTypeParameter).build();

		XMLDataStructureUtil.completesDataStructureWithUnmanagedAttributes(action, attributes, XML_ACTION_ATTRIBUTE.class);

		return action;
	}
}
