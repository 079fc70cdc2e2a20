package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** The GUI event of a FUN whose graphic component is handled by PdfForm. */
public class PdfFormEvent extends GenericGuiEvent {

	public PdfFormEvent(UIFunInputStructure aFunInputStructure) {
		super(aFunInputStructure);
	}
}
