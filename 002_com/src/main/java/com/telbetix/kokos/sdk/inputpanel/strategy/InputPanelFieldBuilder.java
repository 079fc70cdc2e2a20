package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builder of {@link InputPanelField}.
 * An {@link InputPanelField} represents the single input component that the user can fill.
 * It can have a value and the configuration to be shown to the user.
 */
public class InputPanelFieldBuilder {

    /**
     * The builder hands out this same instance from build, so later calls on the builder still
     * change a field already built.
     */
    private final InputPanelField field;

    /**
     * A new field starts visible, editable and mandatory; callers must call invisible, notEditable
     * or optional to change these defaults.
     */
    private InputPanelFieldBuilder(final String name) {
        this.field = new InputPanelField(name);
        this.field.setVisible(true);
        this.field.setEditable(true);
        this.field.setMandatory(true);
    }

    /**
     * Create a {@link InputPanelFieldBuilder} instance that can be used to build a {@link InputPanelField}.
     * The {@link InputPanelField} is visible, editable and mandatory.
     * @param name A {@link String} representing the label name.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public static InputPanelFieldBuilder builder(final String name) {
        return new InputPanelFieldBuilder(name);
    }

    /**
     * Set the title on the {@link InputPanelField}.
     * @param title a {@link String} representing the field title.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withTitle(final String title) {
        this.field.setTitle(title);
        return this;
    }
    /**
     * Set the field visible.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder visible() {
        this.field.setVisible(true);
        return this;
    }

    /**
     * Set the field invisible.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder invisible() {
        this.field.setVisible(false);
        return this;
    }

    /**
     * Set the field editable.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder editable() {
        this.field.setEditable(true);
        return this;
    }

    /**
     * Set the field not editable.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder notEditable() {
        this.field.setEditable(false);
        return this;
    }


    /**
     * Set the field as mandatory.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder mandatory() {
        this.field.setMandatory(true);
        return this;
    }

    /**
     * Set the field as optional.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder optional() {
        this.field.setMandatory(false);
        return this;
    }

    /**
     * Set the field shape to return.
     * @param shape a {@link String} representing the shape.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withShape(final String shape) {
        this.field.setShape(shape);
        return this;
    }

    /**
     * Set the field fun to return.
     * @param fun a {@link String} representing the fun.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withFun(final String fun) {
        this.field.setFun(fun);
        return this;
    }

    /**
     * Set the field helper to return in case of particular field configuration.
     * @param helper a {@link String} representing the helper.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withHelper(final String helper) {
        this.field.setHelper(helper);
        return this;
    }

    /**
     * Set the field related {@link TelbetixDataObj}.
     * @param obj a {@link TelbetixDataObj} representing the related object.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withObj(final TelbetixDataObj obj) {
        this.field.setObj(obj);
        return this;
    }

    /**
     * Add an option of the possible value of the {@link InputPanelField}.
     * The field is a {@link com.telbetix.kokos.sdk.model.data.TelbetixDataCell}.
     * @param option a {@link TelbetixDataCell} representing the option.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withOption(final TelbetixDataCell option) {
        // Options are appended to the list the field already holds, so repeated calls accumulate
        // and duplicates are kept.
        this.field.getOptions().add(option);
        return this;
    }

    /**
     * Add the possible options of the {@link InputPanelField}.
     * The fields are a list of {@link com.telbetix.kokos.sdk.model.data.TelbetixDataCell}.
     * @param options a list of {@link TelbetixDataCell} representing the possible option values.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withOptions(final List<TelbetixDataCell> options) {
        // Adds every option after those already present; a null list throws a
        // NullPointerException.
        this.field.getOptions().addAll(options);
        return this;
    }

    /**
     * Set the icon of the field.
     */
    public InputPanelFieldBuilder withIcon(final String icon) {
        this.field.setIcon(icon);
        return this;
    }

    /**
     * Add an data attribute to the {@link InputPanelField}.
     * @param key a {@link String} representing key.
     * @param value a {@link Object} representing value.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withDataAttribute(final String key, final Object value) {
        // Writes into the field's current data map; a key set twice keeps only its last value.
        this.field.getData().put(key, value);
        return this;
    }

    /**
     * Set the data attributes of the {@link InputPanelField}.
     * @param data a {@link LinkedHashMap} of {@link Object} representing the data.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withDataAttributes(final LinkedHashMap<String, Object> data) {
        // Replaces the whole data map, discarding attributes added before; attributes added
        // afterwards go into the map passed here, which is shared, not copied.
        this.field.setData(data);
        return this;
    }

    /**
     * Set the {@link InputPanelField} input settings.
     * @param inputSettings a {@link LinkedHashMap} of {@link TelbetixDataCellInputSettingsKeys} representing the settings.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withInputSettings(final LinkedHashMap<TelbetixDataCellInputSettingsKeys, Object> inputSettings) {
        // Replaces the whole input settings map, discarding earlier attributes; the map passed
        // here is shared and later puts change it.
        this.field.setInputSettings(inputSettings);
        return this;
    }

    /**
     * Add an input settings attribute to the {@link InputPanelField}.
     * @param key a {@link TelbetixDataCellInputSettingsKeys} representing the key of settings.
     * @param value a {@link Object} representing the settings value.
     * @return a {@link InputPanelFieldBuilder} instance.
     */
    public InputPanelFieldBuilder withInputSettingsAttribute(final TelbetixDataCellInputSettingsKeys key, final Object value) {
        // Each setting is later copied into the data cell one by one, and any setting the cell
        // rejects is silently dropped.
        this.field.getInputSettings().put(key, value);
        return this;
    }

    /**
     * Get the built {@link InputPanelField}.
     * @return a {@link InputPanelField} instance.
     */
    public InputPanelField build() {
        // Returns the builder's own instance, not a copy; calling build twice yields the same
        // object.
        return this.field;
    }
}
