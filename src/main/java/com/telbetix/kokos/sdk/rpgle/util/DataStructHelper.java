/*
 * Gives name-based access to the fields of one data-structure value. Each get, set or type lookup
 * resolves the field name to its definition through the program helper on every call, so reads and
 * writes go straight to the wrapped value.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;

public class DataStructHelper {
    private final RpgProgramHelper rpgProgramHelper;
    private final DataStructValue dataStructValue;

    /**
     * Package-private, so instances come from RpgProgramHelper.newDataStructHelper.
     */
    DataStructHelper(RpgProgramHelper rpgProgramHelper, DataStructValue dataStructValue) {
        this.rpgProgramHelper = rpgProgramHelper;
        this.dataStructValue = dataStructValue;
    }

    public Value getValue(String fieldName) {
        return this.dataStructValue.get(this.rpgProgramHelper.getFieldDefinition(fieldName));
    }

    public void setValue(String fieldName, Value value) {
        this.dataStructValue.set(this.rpgProgramHelper.getFieldDefinition(fieldName), value);
    }

    public Type getType(String fieldName) {
        return this.rpgProgramHelper.getFieldDefinition(fieldName).getType();
    }
}
