/*
 * Maps UI cell shapes to short three-letter codes and looks a shape up by its code.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.Arrays;

public enum TelbetixCellShapes {
    AUTOCOMPLETE("ACP"),
    BUTTON_LIST("BTN"),
    BUTTON("BTN"),
    CHART("GRA"),
    CHECKBOX("CHK"),
    CHIP("CHI"),
    COLOR_PICKER("CLP"),
    COMBOBOX("CMB"),
    EDITOR("EDT"),
    GAUGE("GAU"),
    IMAGE("IMG"),
    INPUT_CHECKBOX("INC"),
    INPUT_FIELD("INF"),
    KNOB("KNB"),
    MULTI_AUTOCOMPLETE("AML"),
    MULTI_COMBOBOX("CML"),
    PROGRESS_BAR("PGB"),
    RADIO("RAD"),
    RATING("RTG"),
    SWITCH("SWT"),
    TEXT_FIELD("ITX");

    private final String value;

    /**
     * Matches codes ignoring case and returns null for null or unknown input; for example, "gra"
     * gives CHART. BUTTON_LIST and BUTTON share BTN, so that code yields only one of them.
     */
    public static final TelbetixCellShapes fromString(String graphComp) {
        return Arrays
                .stream(TelbetixCellShapes.values())
                .filter(s -> s.getValue().equalsIgnoreCase(graphComp))
                .findAny()
                .orElse(null);
    }

    TelbetixCellShapes(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
