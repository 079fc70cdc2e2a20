/*
 * Fluent builder that fills one InputPanelConfiguration in place: each with call writes straight
 * into that object. build hands back the same instance rather than a copy, so calls made after
 * build still change the returned configuration.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.LinkedHashMap;

public class InputPanelConfigurationBuilder {

    private InputPanelConfiguration configuration;

    private InputPanelConfigurationBuilder() {
        configuration = new InputPanelConfiguration();
    }

    public static InputPanelConfigurationBuilder builder() {
        return new InputPanelConfigurationBuilder();
    }

    public InputPanelConfigurationBuilder withLayout(InputPanelLayout layout) {
        configuration.setLayout(layout);
        return this;
    }

    public InputPanelConfigurationBuilder withField(String fieldName, InputPanelField field) {
        // Writes through the live map from getFields, so the order of withField calls sets the
        // field order.
        configuration.getFields().put(fieldName, field);
        return this;
    }

    public InputPanelConfigurationBuilder withFields(LinkedHashMap<String, InputPanelField> fields) {
        configuration.getFields().putAll(fields);
        return this;
    }

    public InputPanelConfiguration build() {
        return configuration;
    }
}
