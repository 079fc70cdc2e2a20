/*
 * Keeps, per flow id, a copy of the last messages element set for it. A new set replaces the old
 * one, and a null id or element is ignored.
 */
package Telbetix.smeui.uiflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/** The last messages each flow received. */
public class FlowHistoryManager {

	private static final Map<String, Element> MESSAGES = new ConcurrentHashMap<String, Element>();

	public static void setMessage(String aFlowID, Element aMessages) {
		if (aFlowID != null && aMessages != null) {
			MESSAGES.put(aFlowID, aMessages.createCopy());
		}
	}

	public static Element getMessage(String aFlowID) {
		return MESSAGES.get(aFlowID);
	}
}
