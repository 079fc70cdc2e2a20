/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

public final class CoercingKt {

    private CoercingKt() {
    }

    /** The value converted to the type: its text for strings, the number it reads as for numbers. */
    public static Value coerce(Value value, Type type) {
        String text = value.asString().getValue();
        if (type instanceof NumberType) {
            if (value instanceof DecimalValue) {
                return value;
            }
            return new DecimalValue(text.isBlank() ? BigDecimal.ZERO : new BigDecimal(text.trim()));
        }
        if (type instanceof BooleanType) {
            return text.trim().equals("1") ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE();
        }
        if (type instanceof DataStructureType ds) {
            if (!(value instanceof DataStructValue from)) {
                throw new IllegalArgumentException("Cannot coerce '" + text + "' to a data structure");
            }
            DataStructValue to = new DataStructValue(ds);
            ds.getFields().stream().filter(field -> from.getFields().get(field.getName()) != null)
                    .forEach(field -> to.set(field, coerce(from.getFields().get(field.getName()), field.getType())));
            return to;
        }
        return new StringValue(text, false);
    }
}
