/*
 * Holds the FUN an event runs, the listeners to notify when it ends, an optional flow id and an
 * optional fixed XML document. The fields are only set and read here; no method of this class
 * calls the listeners.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.ArrayList;

import org.dom4j.Document;

/** A GUI event: the FUN it runs, who waits for its end, the flow it belongs to, a fixed XML. */
public class GenericGuiEvent {

	private final UIFunInputStructure iFunInputStructure;
	/**
	 * Listeners stay in the order they were added, duplicates included.
	 */
	private final ArrayList<GuiEventFinishedListener> iListeners = new ArrayList<GuiEventFinishedListener>();
	private String iFlowID;
	private Document iStaticXML;

	public GenericGuiEvent(UIFunInputStructure aFunInputStructure) {
		iFunInputStructure = aFunInputStructure;
	}

	public UIFunInputStructure getFunInputStructure() {
		return iFunInputStructure;
	}

	/**
	 * Returns the live list, raw-typed, so a caller's changes affect this event.
	 */
	public ArrayList getGuiEventFinishedListenerList() {
		return iListeners;
	}

	public void addGuiEventFinishedListener(GuiEventFinishedListener aListener) {
		iListeners.add(aListener);
	}

	public String getFlowID() {
		return iFlowID;
	}

	public void setFlowID(String aFlowID) {
		iFlowID = aFlowID;
	}

	public boolean isFlowStep() {
		// Any non-null flow id, even an empty one, marks the event as a flow step.
		return iFlowID != null;
	}

	public void setStaticXML(Document aXml) {
		iStaticXML = aXml;
	}

	public Document getStaticXML() {
		return iStaticXML;
	}
}
