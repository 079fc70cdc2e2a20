/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.execution.Configuration;

/** How a running program reaches other programs and the display. */
public interface SystemInterface {

    Program findProgram(String name);

    RpgFunction findFunction(ISymbolTable symbolTable, String name);

    void display(String message);

    /** The configuration programs found here run with, or null for the default one. */
    default Configuration getConfiguration() {
        return null;
    }
}
