/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;

/** An expression naming a variable or a field, the target of an assignment. */
public class DataRefExpr {
    private final AbstractDataDefinition variable;

    public DataRefExpr(AbstractDataDefinition variable) {
        this.variable = variable;
    }

    public AbstractDataDefinition getVariable() {
        return variable;
    }
}
