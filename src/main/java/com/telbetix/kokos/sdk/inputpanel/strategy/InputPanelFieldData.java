package com.telbetix.kokos.sdk.inputpanel.strategy;

/**
 * The value of one input panel field, with the type and parameter of its object.
 */
public class InputPanelFieldData {

    /**
     * Held as a plain Object; nothing here checks it against type, so whoever reads it has to know
     * what to cast it to.
     */
    private Object value;
    private String type;
    private String parameter;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
