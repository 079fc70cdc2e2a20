package com.telbetix.kokos.sdk.inputpanel.strategy;

/**
 * Classe astratta superclass delle strategy di load e save del componente input panel
 */
public abstract class KokosInputPanelStrategy implements InputPanelStrategy {
}
