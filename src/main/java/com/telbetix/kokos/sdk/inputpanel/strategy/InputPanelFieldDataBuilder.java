/*
 * Fluent builder for one InputPanelFieldData holding a value of any type plus type and parameter
 * strings. Every call writes into the single instance created in the constructor, and build
 * returns that instance, so repeated build calls yield the same object.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

public class InputPanelFieldDataBuilder {

    private InputPanelFieldData fieldData;

    private InputPanelFieldDataBuilder() {
        fieldData = new InputPanelFieldData();
    }

    public static InputPanelFieldDataBuilder builder() {
        return new InputPanelFieldDataBuilder();
    }

    public InputPanelFieldDataBuilder withValue(Object value) {
        this.fieldData.setValue(value);
        return this;
    }

    public InputPanelFieldDataBuilder withType(String type) {
        this.fieldData.setType(type);
        return this;
    }

    public InputPanelFieldDataBuilder withParameter(String parameter) {
        this.fieldData.setParameter(parameter);
        return this;
    }

    public InputPanelFieldData build() {
        return fieldData;
    }
}
