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
        if (type instanceof ArrayType array) {
            java.util.List<Value> elements = new java.util.ArrayList<>();
            for (int i = 0; i < array.getNElements(); i++) {
                elements.add(blank(array.getElement()));
            }
            return new ArrayValue(elements, array.getElement());
        }
        if (type instanceof UnlimitedStringType) {
            return new UnlimitedStringValue("");
        }
        return new StringValue("", false);
    }
}
