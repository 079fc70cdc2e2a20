package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** The GUI event of a FUN whose graphic component is handled by EditView. */
public class EditViewEvent extends GenericGuiEvent {

	/**
	 * Made by FunctionToGuiEventDecoder for component EDT, matched in any letter case.
	 */
	public EditViewEvent(UIFunInputStructure aFunInputStructure) {
		super(aFunInputStructure);
	}
}
