/*
 * Legacy cell read from JSON, with its conversion to the newer TelbetixDataCell. The column's ogg
 * code picks the kind of cell: BOOLEAN and BUTTON get their own builders, and any other code gets
 * a generic cell carrying text, icon, fun and the shape named by the column's cmp code.
 * TelbetixDataCell.toTelbetixCell goes the other way.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBooleanBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellButtonBuilder;

import java.util.Map;

/**
 * Rappresenta il dato della singola cella dello schema originale (formato legacy)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class TelbetixCell {

	@JsonProperty("name")
	private String name;
	@JsonProperty("telbetixObject")
	private TelbetixObject telbetixObject;
	@JsonProperty("tooltip")
	private boolean tooltip;

    /**
     * A new cell starts with an object, so the conversion can read it until setTelbetixObject
     * replaces it.
     */
    public TelbetixCell() {
		this.telbetixObject = new TelbetixObject();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TelbetixObject getTelbetixObject() {
        return telbetixObject;
    }

    public void setTelbetixObject(TelbetixObject telbetixObject) {
        this.telbetixObject = telbetixObject;
    }

    public boolean isTooltip() {
        return tooltip;
    }

    public void setTooltip(boolean tooltip) {
        this.tooltip = tooltip;
    }

	public TelbetixDataCell toTelbetixDataCell(TelbetixColumn column) {
		// Only an IO value of exactly "I" makes the cell editable, and null or any other value
		// gives a read-only cell.
		boolean editable = column.getIo() != null && column.getIo().equals("I");
		// The whole ogg string is matched, so type and parameter together must equal an entity
		// class: "J4BTN" selects BUTTON, while "J4" alone selects nothing.
		PrimitiveEntity primitiveEntity = PrimitiveEntity.fromEntityClass(column.getOgg());

		if (primitiveEntity == null) {
			// A cmp code with no matching shape leaves the shape null.
			return TelbetixDataCellBuilder.builder()
					.obj(this.telbetixObject.toTelbetixDataObj())
					.editable(column.getIo() != null && column.getIo().equals("I"))
					.icon(this.telbetixObject.getI())
					.fun(this.telbetixObject.getExec())
					.value(this.telbetixObject.getText())
					.shape(TelbetixCellShapes.fromString(column.getCmp()))
					.build();
		}

		switch (primitiveEntity) {
			case BOOLEAN:
				// The checkbox is checked only when the object's code is exactly "1", and any
				// other code gives unchecked.
				return TelbetixDataCellBooleanBuilder.builder()
						.obj(this.telbetixObject.toTelbetixDataObj())
						.editable(editable)
						.booleanValue(this.telbetixObject.getCode().equals("1"))
						.build();

			case BUTTON:
				Map<String, String> attributes = RegexManager.parseKeyValueBetweenBrackets(this.telbetixObject.getCode());
				return TelbetixDataCellButtonBuilder.builder()
						.obj(this.telbetixObject.toTelbetixDataObj())
						.editable(editable)
						.fun(attributes.get("E"))
						.icon(attributes.get("I"))
						.buttonIcon(attributes.get("I"))
						.buttonLabel(attributes.get("T"))
						.build();
		}

		// Fallback not reached in practice, required because the switch statement is not exhaustive for the compiler
		return TelbetixDataCellBuilder.builder()
				.obj(this.telbetixObject.toTelbetixDataObj())
				.editable(column.getIo() != null && column.getIo().equals("I"))
				.icon(this.telbetixObject.getI())
				.fun(this.telbetixObject.getExec())
				.value(this.telbetixObject.getText())
				.shape(TelbetixCellShapes.fromString(column.getCmp()))
				.build();
	}
}
