package Telbetix.smeui.uiutilities;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** Reads the text of a FUN into its structure. */
public class UIFunctionDecoder {

	private final UIFunInputStructure iFunInput;

	public UIFunctionDecoder(String aFun) {
		// The text is read once, here, so later calls share the same structure.
		iFunInput = UIFunInputStructure.getFunInputStructure(aFun, false);
	}

	public UIFunInputStructure getFunInput() {
		return iFunInput;
	}

	/** A FUN is written F(component;service;method) followed by its other parts. */
	public static boolean isValidSyntaxFormat(String aFun) {
		// Leading spaces and letter case are ignored for the "F(" check, and the text must also
		// build a structure.
		return aFun != null && aFun.trim().toUpperCase().startsWith("F(") && UIFunInputStructure.getFunInputStructure(aFun, true) != null;
	}
}
