package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** The GUI event of a FUN that generates a PDF form; it collects the files generated, as a G53 print does. */
public class PdfFormEvent extends G53Event {

	/**
	 * Made by FunctionToGuiEventDecoder for component PDF; it keeps G53Event's list of generated
	 * files.
	 */
	public PdfFormEvent(UIFunInputStructure aFunInputStructure) {
		super(aFunInputStructure);
	}
}
