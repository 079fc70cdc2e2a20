package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellDataBoolean;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellDataButton;
import com.telbetix.kokos.sdk.util.TelbetixCellBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic wrapper for a Telbetix cell.
 * <pre>
 * {
 * 		"value": "string",
 * 		"obj": { TelbetixDataObj },
 * 		"options": [],
 * 		"icon": "string",
 * 		"editable": false,
 * 		"mandatory": false,
 * 		"shape": "string",
 * 		"fun": "string",
 * 		"data": {
 * 			TelbetixDataCellData
 * 		}
 * }
 * 	</pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCell<T extends TelbetixDataCellData> {

	@JsonProperty("value")
	private String value;

	@JsonProperty("obj")
	private TelbetixDataObj obj;

	@JsonProperty("options")
	private List<TelbetixDataCellOption> options = new ArrayList<>();

	@JsonProperty("icon")
	private String icon;

	@JsonProperty("editable")
	private boolean editable;

	@JsonProperty("mandatory")
	private boolean mandatory;

	@JsonProperty("shape")
	private TelbetixCellShapes shape;

	@JsonProperty("fun")
	private String fun;

	@JsonProperty("data")
	private T data;


	/**
	 * A simple String representation of this cell.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The object that this cell represents
	 */
	public TelbetixDataObj getObj() {
		return obj;
	}

	public void setObj(TelbetixDataObj obj) {
		this.obj = obj;
	}

	/**
	 * Options of this cell.
	 */
	public List<TelbetixDataCellOption> getOptions() {
		return options;
	}

	public void setOptions(List<TelbetixDataCellOption> options) {
		this.options = options;
	}

	/**
	 * An Optional icon that describe the cell
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * True if the cell is editable
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * True if the value is mandatory to assign
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Optional shape to render the cell
	 */
	public TelbetixCellShapes getShape() {
		return shape;
	}

	public void setShape(TelbetixCellShapes shape) {
		this.shape = shape;
	}

	/**
	 * The function associated with this cell.
	 */
	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	/**
	 * Kokos generated metadata. It could be specific on the cell type.
	 */
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/**
	 * Reverse of TelbetixCell.toTelbetixDataCell. A cell with no object becomes a legacy cell that
	 * carries only the column name.
	 */
	public TelbetixCell toTelbetixCell(TelbetixDataColumn column) {
		if (this.getObj() == null) {
			return TelbetixCellBuilder.builder().name(column.getName()).build();
		}

		// T and P are joined to rebuild the legacy entity class, for example "V2" plus "SI/NO"
		// gives "V2SI/NO".
		PrimitiveEntity primitiveEntity = PrimitiveEntity.fromEntityClass(this.getObj().getT() + this.getObj().getP());

		if (primitiveEntity == null) {
			return TelbetixCellBuilder.builder().telbetixObject(this.getObj().toLegacyObject(this.getValue(), this.getFun(), this.getIcon())).name(column.getName()).build();
		}

		switch (primitiveEntity) {
			case BOOLEAN:
				// The cast assumes data holds the boolean subtype; if data is null, isChecked
				// throws.
				TelbetixDataCellDataBoolean booleanData = (TelbetixDataCellDataBoolean) this.getData();
				// Checked is written as code "1" and unchecked as an empty code, the inverse of
				// the "1" test in TelbetixCell.
				return TelbetixCellBuilder.builder().telbetixObject(this.getObj().toLegacyObject(booleanData.isChecked() ? "1" : "", this.getValue(), this.getFun(), this.getIcon())).name(column.getName()).build();

			case BUTTON:
				TelbetixDataCellDataButton buttonData = (TelbetixDataCellDataButton) this.getData();
				StringBuilder legacyAttributes = new StringBuilder();
				// Attributes use the letter-in-brackets form that TelbetixCell parses back. Example:
				// icon x and fun f give "B(Yes) I(x) E(f)"; null parts are left out.
				legacyAttributes.append("B(Yes)");
				if (buttonData.getIcon() != null) legacyAttributes.append(" I(").append(buttonData.getIcon()).append(")");
				if (buttonData.getLabel() != null) legacyAttributes.append(" T(").append(buttonData.getLabel()).append(")");
				if (this.getFun() != null) legacyAttributes.append(" E(").append(this.getFun()).append(")");
				return TelbetixCellBuilder.builder().telbetixObject(this.getObj().toLegacyObject(legacyAttributes.toString(), this.getValue(), this.getFun(), this.getIcon())).name(column.getName()).build();
		}

		// Fallback not reached in practice, required because the switch statement is not exhaustive for the compiler
		return TelbetixCellBuilder.builder().telbetixObject(this.getObj().toLegacyObject(this.getValue(), this.getFun(), this.getIcon())).name(column.getName()).build();
	}
}
