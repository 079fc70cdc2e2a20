/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter.serialization;

import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.UnlimitedStringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.math.BigDecimal;

/** Values as text, their kind first: S:text, D:decimal, I:integer, B:1 or 0. */
public final class ValueSerializer {

    private ValueSerializer() {
    }

    public static String encode(Value value) {
        if (value instanceof DecimalValue d) {
            return "D:" + d.getValue().toPlainString();
        }
        if (value instanceof IntValue i) {
            return "I:" + i.getValue();
        }
        if (value instanceof BooleanValue b) {
            return "B:" + (b.getValue() ? "1" : "0");
        }
        if (value instanceof StringValue || value instanceof UnlimitedStringValue) {
            return "S:" + value.asString().getValue();
        }
        throw new IllegalArgumentException("Cannot serialize " + value.getClass().getSimpleName());
    }

    public static Value decode(String text) {
        String body = text.substring(2);
        return switch (text.substring(0, 2)) {
            case "D:" -> new DecimalValue(new BigDecimal(body));
            case "I:" -> new IntValue(Long.parseLong(body));
            case "B:" -> body.equals("1") ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE();
            case "S:" -> new StringValue(body, false);
            default -> throw new IllegalArgumentException("Not a serialized value: " + text);
        };
    }
}
