package com.telbetix.kokos.sdk.util;

public enum UpdatePayloadOperation {
    UPDATE("U"), INSERT("I"), DELETE("D");

    private String operation;

    UpdatePayloadOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return this.operation;
    }

    /**
     * For example, "I" returns INSERT, while "i" and "X" return null.
     */
    public static UpdatePayloadOperation fromString(String entityClass){
        if(entityClass!=null)
        for (UpdatePayloadOperation op :
                UpdatePayloadOperation.values()) {
            if(op.operation.equals(entityClass)){
                return op;
            }
        }
        return null;
    }

    /** The update protocol's function for this operation: "*INSERT", "*UPDATE" or "*DELETE". */
    public String getFunctionMethod() {
        return "*" + name();
    }

    /** "Insert", "Update" or "Delete". */
    public String getDescription() {
        // The first letter is kept and the rest lowercased; for example, INSERT gives 'I' +
        // "nsert" = "Insert".
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
