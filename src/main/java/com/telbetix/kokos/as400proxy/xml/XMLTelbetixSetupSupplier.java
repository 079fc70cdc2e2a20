/*
 * Walks a Setup element's subtree event by event and fills one TelbetixSetup from the elements it
 * recognises. A depth counter tracks nested Setup elements, so only the matching Setup end ends
 * the walk. The last three-letter element seen is remembered as the current component, and each
 * nested Setup's attributes are stored under it, or under DFT before any was seen. Oggetto and
 * cover elements are handed to other suppliers, which consume their own content.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixSetupOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Setup: Program (Title, Context), UserSetups, MDV, Actions (Insert, Update, Delete, Check = Yes),
 * Config (the DFT component's setup), a three-letter element naming a component whose nested Setup
 * holds that component's attributes, Oggetto buttons (the commands) and cover elements (Cover, FRM),
 * which go to the cover supplier.
 */
public class XMLTelbetixSetupSupplier implements XMLTelbetixDataSupplier<TelbetixSetup> {

	/**
	 * Attribute names read from Program, matched by their exact enum names.
	 */
	public enum XML_SETUP_PROGRAM_ATTRIBUTES {
		Title, Context
	}

	/**
	 * Optional; while null, Cover and FRM fall through to the three-letter check, so FRM becomes
	 * the current component and Cover is ignored.
	 */
	private XMLTelbetixCoverSupplier frmSupplier;

	public void setFrmSupplier(XMLTelbetixCoverSupplier frmSupplier) {
		this.frmSupplier = frmSupplier;
	}

	public static Map<String, String> handleUserSetups(StartElement element) {
		return XMLDataStructureUtil.attributesToMap(element.getAttributes());
	}

	public static Map<String, String> handleMDV(StartElement element) {
		return XMLDataStructureUtil.attributesToMap(element.getAttributes());
	}

	@Override
	public TelbetixSetup handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		TelbetixSetup setup = new TelbetixSetup();
		String component = null;
		// Starts at 1 for the Setup element the caller has already read.
		int depth = 1;
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			// The && short-circuits, so depth drops only on Setup end tags; e.g. outer Setup, XYZ,
			// inner Setup gives depth 1, 2, then 1 at the inner end and 0 at the outer end.
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Setup") && --depth == 0)
				break;
			if (!event.isStartElement())
				continue;
			StartElement element = event.asStartElement();
			String name = element.getName().getLocalPart();
			Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(element.getAttributes());
			if (name.equalsIgnoreCase("Setup")) {
				depth++;
				// _Type is dropped before storing; component stays set, so a later Setup with no
				// new three-letter element is stored under the same one.
				attributes.remove("_Type");
				setup.setComponentSetup(component != null ? component : "DFT", attributes);
			} else if (name.equalsIgnoreCase("Program")) {
				setup.setTitle(attributes.get(XML_SETUP_PROGRAM_ATTRIBUTES.Title.name()));
				setup.setContext(attributes.get(XML_SETUP_PROGRAM_ATTRIBUTES.Context.name()));
			} else if (name.equalsIgnoreCase("UserSetups")) {
				setup.setUserSetups(handleUserSetups(element));
			} else if (name.equalsIgnoreCase("MDV")) {
				setup.setMdv(handleMDV(element));
			} else if (name.equalsIgnoreCase("Actions")) {
				TelbetixSetupOperation operations = new TelbetixSetupOperation();
				// Each flag is true only for "Yes" in any case; otherwise it is null rather than
				// false.
				operations.setInsert("Yes".equalsIgnoreCase(attributes.get("Insert")) ? true : null);
				operations.setUpdate("Yes".equalsIgnoreCase(attributes.get("Update")) ? true : null);
				operations.setDelete("Yes".equalsIgnoreCase(attributes.get("Delete")) ? true : null);
				operations.setCheck("Yes".equalsIgnoreCase(attributes.get("Check")) ? true : null);
				setup.setOperations(operations);
			} else if (name.equalsIgnoreCase("Config")) {
				setup.setComponentSetup("DFT", attributes);
			} else if (name.equals("Oggetto")) {
				TelbetixDataNode button = new XMLTelbetixDataNodeSupplier(new LinkedHashMap<>(), XMLFormatConfig.getDecimalSeparator(),
						XMLFormatConfig.getGroupingSeparator()).handleStartElement(reader, element);
				if (setup.getCommands() == null)
					setup.setCommands(new ArrayList<>());
				setup.getCommands().add(button);
			} else if ((name.equalsIgnoreCase("Cover") || name.equalsIgnoreCase("FRM")) && frmSupplier != null) {
				frmSupplier.handleStartElement(reader, element);
			} else if (name.length() == 3) {
				component = name;
			}
		}
		return setup;
	}
}
