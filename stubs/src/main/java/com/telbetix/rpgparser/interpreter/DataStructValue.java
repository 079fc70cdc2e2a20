/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.LinkedHashMap;
import java.util.Map;

/** The value of a data structure: one value per field, in the order of the fields. */
public class DataStructValue extends Value {
    private final Map<String, Value> fields = new LinkedHashMap<>();
    private final DataStructureType type;

    public DataStructValue(DataStructureType type) {
        this.type = type;
        type.getFieldDefinitions().forEach(field -> fields.put(field.getName(), ValuesKt.blank(field.getType())));
    }

    public Value get(FieldDefinition field) {
        return fields.get(field.getName());
    }

    public void set(FieldDefinition field, Value value) {
        if (!fields.containsKey(field.getName())) {
            throw new IllegalArgumentException(field.getName() + " is not a field of this data structure");
        }
        fields.put(field.getName(), value);
    }

    /** The values by field name, as they are now. */
    public Map<String, Value> getFields() {
        return fields;
    }

    /** The fields one after the other, each as it stands in the structure (fixed-length ones padded). */
    @Override
    public StringValue asString() {
        StringBuilder text = new StringBuilder();
        type.getFieldDefinitions().forEach(field -> text.append(CoercingKt.fixedText(fields.get(field.getName()), field.getType())));
        return new StringValue(text.toString(), false);
    }
}
