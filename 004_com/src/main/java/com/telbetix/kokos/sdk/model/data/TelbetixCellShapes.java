/*
 * Shape codes for drawing a cell. Jackson writes each constant as its code, and fromString looks a
 * code up without regard to case.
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
	TABLE("TBL"),
	TEXT_FIELD("ITX");
	
	private final String value;
	
	/**
	 * An unknown or null code gives null, and "chk" and "CHK" both give CHECKBOX.
	 */
	public static TelbetixCellShapes fromString(String graphComp) {
		return Arrays.stream(values()).filter(s -> s.getValue().equalsIgnoreCase(graphComp)).findAny().orElse(null);
	}

	private TelbetixCellShapes(final String value) {
		this.value = value;
	}

	@JsonValue 
	public String getValue() {
		return value;
	}
}
