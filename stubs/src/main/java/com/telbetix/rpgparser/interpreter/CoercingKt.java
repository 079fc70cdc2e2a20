/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class CoercingKt {

    private CoercingKt() {
    }

    /**
     * The value converted to the type: its text for strings, the number it reads as for numbers; a
     * text given to a data structure or an array is cut into its fields or elements by their lengths.
     */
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
            DataStructValue to = new DataStructValue(ds);
            if (value instanceof DataStructValue from) {
                ds.getFieldDefinitions().stream().filter(field -> from.getFields().get(field.getName()) != null)
                        .forEach(field -> to.set(field, coerce(from.getFields().get(field.getName()), field.getType())));
                return to;
            }
            int start = 0;
            for (FieldDefinition field : ds.getFieldDefinitions()) {
                int width = width(field.getType());
                to.set(field, slice(text, start, width, field.getType()));
                start += width;
            }
            return to;
        }
        if (type instanceof ArrayType array) {
            if (value instanceof ArrayValue) {
                return value;
            }
            int width = width(array.getElement());
            List<Value> elements = new ArrayList<>();
            for (int i = 0; i < array.getNElements(); i++) {
                elements.add(slice(text, i * width, width, array.getElement()));
            }
            return new ArrayValue(elements, array.getElement());
        }
        return new StringValue(text, false);
    }

    /** The characters a value of the type takes in a data structure. */
    static int width(Type type) {
        if (type instanceof StringType s) {
            return s.getLength();
        }
        if (type instanceof NumberType n) {
            return n.getDigits();
        }
        if (type instanceof BooleanType) {
            return 1;
        }
        if (type instanceof DataStructureType ds) {
            return ds.getFieldDefinitions().stream().mapToInt(field -> width(field.getType())).sum();
        }
        if (type instanceof ArrayType array) {
            return array.getNElements() * width(array.getElement());
        }
        return 0;
    }

    /**
     * The value as it stands in a data structure: a char field padded with blanks to its length, a
     * number as its digits (zoned, decimals included, without point), an indicator as 1 or 0.
     */
    static String fixedText(Value value, Type type) {
        String text = value.asString().getValue();
        if (type instanceof StringType s && !s.getVarying() && s.getLength() > 0) {
            return StringValue.Companion.padded(text, s.getLength()).getValue();
        }
        if (type instanceof NumberType n && n.getDigits() > 0) {
            BigDecimal number = text.isBlank() ? BigDecimal.ZERO : new BigDecimal(text.trim());
            String digits = number.setScale(n.getDecimals(), java.math.RoundingMode.DOWN).unscaledValue().abs().toString();
            return "0".repeat(Math.max(0, n.getDigits() - digits.length())) + digits;
        }
        return text;
    }

    private static Value slice(String text, int start, int width, Type type) {
        String piece = start >= text.length() ? "" : text.substring(start, Math.min(text.length(), start + width));
        if (type instanceof NumberType n) {
            String digits = piece.trim();
            if (digits.isEmpty()) {
                return new DecimalValue(BigDecimal.ZERO);
            }
            return new DecimalValue(digits.matches("\\d+") ? new BigDecimal(new BigInteger(digits), n.getDecimals()) : new BigDecimal(digits));
        }
        return coerce(new StringValue(piece, false), type);
    }
}
