/*
 * An immutable holder: every field is final, the constructor sets each one once, and the class has
 * only getters. The maps are stored as given and not copied, so a caller that changes them
 * afterwards changes this payload too.
 */
package com.telbetix.kokos.sdk.updatedatatable;

import com.telbetix.kokos.sdk.util.UpdatePayloadOperation;

import java.util.Map;

/**
 * One row of a data table update: the operation and the row's values before and after the edit.
 */
public class UpdateDataTablePayload {

    private final String rowId;
    private final UpdatePayloadOperation operation;
    /**
     * Either map may be null, because the constructor does not check its arguments.
     */
    private final Map<String, String> before;
    private final Map<String, String> after;

    public UpdateDataTablePayload(String rowId, UpdatePayloadOperation operation, Map<String, String> before,
            Map<String, String> after) {
        this.rowId = rowId;
        this.operation = operation;
        this.before = before;
        this.after = after;
    }

    public String getRowId() {
        return rowId;
    }

    public UpdatePayloadOperation getOperation() {
        return operation;
    }

    public Map<String, String> getBefore() {
        return before;
    }

    public Map<String, String> getAfter() {
        return after;
    }
}
