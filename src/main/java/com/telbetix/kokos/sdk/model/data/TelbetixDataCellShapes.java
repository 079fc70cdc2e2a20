/*
 * Maps each UI cell shape to a three-letter code, which Jackson writes in place of the constant
 * name. fromString finds a shape by its code, ignoring case, and returns null when no code
 * matches, including for null input. BUTTON_LIST and BUTTON share "BTN", so a lookup of that code
 * matches both and findAny returns one of them.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum TelbetixDataCellShapes {
	AUTOCOMPLETE("ACP"),
	BUTTON_LIST("BTN"),
	BUTTON("BTN"),
	CHART("GRA"),
	CHECKBOX("CHK"),
    CHIP("CHI"),
    COLOR_PICKER("CLP"),
	COMBOBOX("CMB"),
	EDITOR("EDT"),
	DATE("DAT"),
	GAUGE("GAU"),
	IMAGE("IMG"),
	INPUT_CHECKBOX("INC"),
	INPUT_FIELD("INF"),
	KNOB("KNB"),
	LABEL("LBL"),
	MULTI_AUTOCOMPLETE("AML"),
    MULTI_COMBOBOX("CML"),
    PROGRESS_BAR("PGB"),
	RADIO("RAD"),
	RATING("RTG"),
	SWITCH("SWT"),
	TABLE("TBL"),
	TEXT_FIELD("ITX"),
	OBJECT("OBJ"),
	TIME("TIM"),
	;

	public static TelbetixDataCellShapes fromString(String graphComp) {
		return Arrays.stream(values())
				.filter(s -> s.getValue().equalsIgnoreCase(graphComp))
				.findAny()
				.orElse(null);
	}

	private final String value;

	private TelbetixDataCellShapes(final String value) {
		this.value = value;
	}

	@JsonValue
	public String getValue() {
		return value;
	}

}
