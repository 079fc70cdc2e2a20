/*
 * Builds a GUI event from a FUN text or structure, choosing the event class from the upper-cased
 * component: G53, PDF, EXT and EDT each get their own event class, anything else a plain
 * GenericGuiEvent.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** Turns a FUN into the GUI event of its graphic component (the first part of F()). */
public class FunctionToGuiEventDecoder {

	private final Object iSource;

	public FunctionToGuiEventDecoder(Object aSource) {
		iSource = aSource;
	}

	public GenericGuiEvent getGuiEvent(String aFun) {
		// Non-strict parsing: text without F() still gives an event, with an empty component, so a
		// GenericGuiEvent.
		return getGuiEvent(UIFunInputStructure.getFunInputStructure(aFun, false));
	}

	public GenericGuiEvent getGuiEvent(UIFunInputStructure aFun) {
		// A null component counts as empty; PdfFormEvent extends G53Event, so both collect
		// generated files.
		String vComponent = aFun.getProgramma() == null ? "" : aFun.getProgramma().toUpperCase();
		switch (vComponent) {
			case "G53":
				return new G53Event(aFun);
			case "PDF":
				return new PdfFormEvent(aFun);
			case "EXT":
				return new ExternalEvent(aFun);
			case "EDT":
				return new EditViewEvent(aFun);
			default:
				return new GenericGuiEvent(aFun);
		}
	}
}
