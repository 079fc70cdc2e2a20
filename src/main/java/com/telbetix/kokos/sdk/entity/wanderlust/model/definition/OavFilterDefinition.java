/*
 * Holds the two string settings of an OAV filter. WanderlustEntitySliceOavDefinition's constructor
 * takes this object by reference from the data OAV definition.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

public class OavFilterDefinition {

    private String fieldFunction;
    private String fieldValueFunction;

    public String getFieldFunction() {
        return fieldFunction;
    }

    public void setFieldFunction(String fieldFunction) {
        this.fieldFunction = fieldFunction;
    }

    public String getFieldValueFunction() {
        return fieldValueFunction;
    }

    public void setFieldValueFunction(String fieldValueFunction) {
        this.fieldValueFunction = fieldValueFunction;
    }

}
