/*
 * Holds per-caller state for JAX pages: an insertion-ordered map of cell converter arguments keyed
 * by name, and the last context element that was set. ProgramCaller creates one per instance, and
 * KokosProgram gives programs access to it.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;

import java.util.LinkedHashMap;

public class JaxContext {

    public enum JAX_CONTEXT_ELEMENTS {
        NULL, POPUP
    }

    /***
     * CellArgsMap contiene tutti i joker argument che popolano gli argomenti delle celle
     * delle pagine JAX.
     */
    private LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap = new LinkedHashMap<>();

    /**
     * Starts as the NULL constant rather than a Java null, so the getter returns an enum value
     * until a setter call replaces it.
     */
    private JAX_CONTEXT_ELEMENTS lastJaxContextElement = JAX_CONTEXT_ELEMENTS.NULL;

    public JaxContext() {

    }

    public JAX_CONTEXT_ELEMENTS getLastJaxContextElement() {
        return lastJaxContextElement;
    }

    public void setLastJaxContextElement(JAX_CONTEXT_ELEMENTS lastJaxContextElement) {
        this.lastJaxContextElement = lastJaxContextElement;
    }

    public LinkedHashMap<String, LegacyTelbetixCellConverterArgs> getCellArgsMap() {
        return cellArgsMap;
    }

    public void setCellArgsMap(LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap) {
        this.cellArgsMap = cellArgsMap;
    }
}
