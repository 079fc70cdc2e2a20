/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.List;

/** The type of a data structure declared with dcl-ds: its fields, in order. */
public class DataStructureType extends AbstractDataStructureType {
    private final List<FieldDefinition> fields;
    private final boolean qualified;

    public DataStructureType(List<FieldDefinition> fields, boolean qualified) {
        this.fields = fields;
        this.qualified = qualified;
    }

    public List<FieldType> getFields() {
        return List.copyOf(fields);
    }

    /** The fields as the definitions the stand-in reads and writes values by. */
    public List<FieldDefinition> getFieldDefinitions() {
        return fields;
    }

    @Override
    public boolean isQualified() {
        return qualified;
    }

    @Override
    public String toString() {
        return "ds";
    }
}
