package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;

/**
 * Classe astratta superclass delle strategy di load e save del componente input panel
 */
public abstract class KokosInputPanelStrategy implements InputPanelStrategy {

	/**
	 * Checks the user's input without saving it (FUN *CHECK). By default there is nothing to
	 * report and the panel is not drawn again.
	 */
	public InputPanelSaveResponse check(InputPanelSavePayload payload) throws Exception {
		return new InputPanelSaveResponse(new ArrayList<>(), false);
	}

	/**
	 * Called when the user leaves the panel (FUN *EXIT); by default it does nothing.
	 */
	public void exit(Fun fun, ExecutionContext context) throws Exception {
	}
}
