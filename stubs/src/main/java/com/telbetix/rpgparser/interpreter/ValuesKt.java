/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

public final class ValuesKt {

    private ValuesKt() {
    }

    /** The value a variable of the type holds before anything is assigned: blanks, zero, off. */
    public static Value blank(Type type) {
        if (type instanceof NumberType) {
            return new DecimalValue(BigDecimal.ZERO);
        }
        if (type instanceof BooleanType) {
            return BooleanValue.Companion.getFALSE();
        }
        if (type instanceof DataStructureType ds) {
            return new DataStructValue(ds);
        }
        return new StringValue("", false);
    }
}
