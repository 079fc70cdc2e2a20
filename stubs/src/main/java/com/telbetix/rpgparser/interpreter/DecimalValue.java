/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

public class DecimalValue extends Value {
    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public IntValue asInt() {
        return new IntValue(value.longValue());
    }

    @Override
    public StringValue asString() {
        return new StringValue(value.toPlainString());
    }
}
