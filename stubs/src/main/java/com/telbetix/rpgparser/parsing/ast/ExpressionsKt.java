/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;

public final class ExpressionsKt {

    private ExpressionsKt() {
    }

    public static DataRefExpr dataRefTo(AbstractDataDefinition dataDefinition) {
        return new DataRefExpr(dataDefinition);
    }
}
