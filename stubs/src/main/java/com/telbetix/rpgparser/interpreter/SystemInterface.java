/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** How a running program reaches other programs and the display. */
public interface SystemInterface {

    Program findProgram(String name);

    RpgFunction findFunction(ISymbolTable symbolTable, String name);

    void display(String message);
}
