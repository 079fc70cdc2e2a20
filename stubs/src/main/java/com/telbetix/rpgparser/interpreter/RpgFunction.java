/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

/** A procedure of a program; the stand-in's sources declare none. */
public class RpgFunction {
    private final CompilationUnit compilationUnit;

    public RpgFunction(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

    public CompilationUnit getCompilationUnit() {
        return compilationUnit;
    }
}
