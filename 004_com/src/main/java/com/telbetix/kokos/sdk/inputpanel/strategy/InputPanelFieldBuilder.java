/*
 * Fluent builder for an InputPanelField. A new field starts visible, editable and mandatory, and
 * invisible, notEditable and optional switch those flags off; the other methods set display
 * properties or append options. build returns the same instance the builder has been changing, so
 * later builder calls still alter a field already returned.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixCellShapes;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellOption;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.List;

public class InputPanelFieldBuilder {
    private InputPanelField field;

    private InputPanelFieldBuilder(String fieldName) {
        field = new InputPanelField(fieldName);
        field.setVisible(true);
        field.setEditable(true);
        field.setMandatory(true);
    }

    public static InputPanelFieldBuilder builder(String fieldName) {
        return new InputPanelFieldBuilder(fieldName);
    }

    public InputPanelFieldBuilder withTitle(String title) {
        field.setTitle(title);
        return this;
    }

    public InputPanelFieldBuilder invisible() {
        field.setVisible(false);
        return this;
    }

    public InputPanelFieldBuilder notEditable() {
        field.setEditable(false);
        return this;
    }

    public InputPanelFieldBuilder optional() {
        field.setMandatory(false);
        return this;
    }

    public InputPanelFieldBuilder withShape(TelbetixCellShapes shape) {
        field.setShape(shape);
        return this;
    }

    public InputPanelFieldBuilder withFun(String fun) {
        field.setFun(fun);
        return this;
    }

    public InputPanelFieldBuilder withObj(TelbetixDataObj obj) {
        field.setObj(obj);
        return this;
    }

    /**
     * Options accumulate: withOption and withOptions both append to the field's current list, so
     * earlier options are kept.
     */
    public InputPanelFieldBuilder withOption(TelbetixDataCellOption option) {
        field.getOptions().add(option);
        return this;
    }

    public InputPanelFieldBuilder withOptions(List<TelbetixDataCellOption> options) {
        field.getOptions().addAll(options);
        return this;
    }

    public InputPanelFieldBuilder withIcon(String icon) {
        field.setIcon(icon);
        return this;
    }

    public InputPanelField build() {
        return field;
    }
}
