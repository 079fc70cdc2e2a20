package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** The GUI event of a FUN whose graphic component is handled by External. */
public class ExternalEvent extends GenericGuiEvent {

	/**
	 * Made by FunctionToGuiEventDecoder for component EXT, matched in any letter case.
	 */
	public ExternalEvent(UIFunInputStructure aFunInputStructure) {
		super(aFunInputStructure);
	}
}
