/*
 * Maps cell shape constants to three-letter codes. Jackson writes each constant as its code
 * through getValue. fromString looks up a code ignoring case and returns null when nothing
 * matches.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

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

    public final static TelbetixCellShapes fromString(String graphComp) {
        // BUTTON_LIST and BUTTON share the code BTN, so findAny may return either of them. Null or
        // unknown input returns null.
        return Arrays.stream(TelbetixCellShapes.values()).filter(s -> s.getValue().equalsIgnoreCase(graphComp)).findAny().orElse(null);
    }

    private TelbetixCellShapes(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
