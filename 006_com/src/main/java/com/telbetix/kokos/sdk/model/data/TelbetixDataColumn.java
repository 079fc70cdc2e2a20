/*
 * Column description of a data table, read from and written to JSON by Jackson: each field is
 * bound to a fixed JSON name, unknown JSON properties are ignored on read, and null fields are
 * left out on write. Every property is a wrapper type or an object, so any of them can be null
 * when the JSON omits it.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataColumn extends DynamicAttributeMap {

	/**
	 * Marked as required in the Jackson annotation; no other property in this class carries that
	 * flag.
	 */
	@JsonProperty(value = "name", required = true)
	private String name;
	
	@JsonProperty("title")
	private String title;
	
	@JsonProperty("visible")
	private Boolean visible;
	
	@JsonProperty("isEditable")
	private Boolean isEditable;
	
	@JsonProperty("isKey")	
	private Boolean isKey;
	
	@JsonProperty("fill")
	private String fill;
	
	@JsonProperty("obj")
	private TelbetixDataObj obj;
	
	@JsonProperty("maxLength")
	private Integer maxLength;
	
	@JsonProperty("length")
	private Integer length;
	
	@JsonProperty("integers")
	private Integer integers;
	
	@JsonProperty("decimals")
	private Integer decimals;
	
	@JsonProperty("tooltip")
	private Boolean tooltip;	
	
	@JsonProperty("formula")
	private String formula;
	
	@JsonProperty("shape")
	private String shape;

    @JsonProperty("useAs")
    private String useAs;

	@JsonProperty("hideValuesRepetitions")
	private Boolean hideValuesRepetitions;

    public void setUseAs(String useAs) {
        this.useAs = useAs;
    }

    public String getUseAs() {
        return useAs;
    }

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Returns a Boolean wrapper, so it is null when visible was never set, and unboxing it without
	 * a check throws NullPointerException. The same holds for isEditable, isKey and isTooltip.
	 */
	public Boolean isVisible() {
		return visible;
	}
	
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

    /**
     * The annotation ties this accessor to the JSON name isEditable, the same name as the field,
     * while the setter is named setEditable.
     */
    @JsonProperty("isEditable")
    public Boolean isEditable() {
        return isEditable;
    }

    public void setEditable(Boolean editable) {
        isEditable = editable;
    }

	public String getFill() {
		return fill;
	}
	
	public void setFill(String fill) {
		this.fill = fill;
	}

	public TelbetixDataObj getObj() {
		return obj;
	}
	
	public void setObj(TelbetixDataObj obj) {
		this.obj = obj;
	}
	
	public Integer getMaxLength() {
		return maxLength;
	}
	
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public Integer getIntegers() {
		return integers;
	}
	
	public void setIntegers(Integer integers) {
		this.integers = integers;
	}
	
	public Integer getDecimals() {
		return decimals;
	}
	
	public void setDecimals(Integer decimals) {
		this.decimals = decimals;
	}
	
	public Boolean isTooltip() {
		return tooltip;
	}
	
	public void setTooltip(Boolean tooltip) {
		this.tooltip = tooltip;
	}
	
	public String getFormula() {
		return formula;
	}
	
	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	public String getShape() {
		return shape;
	}
	
	public void setShape(String shape) {
		this.shape = shape;
	}

    @JsonProperty("isKey")
	public Boolean isKey() {
		return isKey;
	}

    /**
     * Annotated so this setter is bound to isKey, matching the field and the isKey() accessor.
     */
    @JsonProperty("isKey")
    public void setIsKey(Boolean isKey) {
        this.isKey = isKey;
    }
	/**
	 * Unlike the other Boolean accessors in this class, this one uses the get prefix.
	 */
	public Boolean getHideValuesRepetitions() {
		return hideValuesRepetitions;
	}
	public void setHideValuesRepetitions(Boolean hideValuesRepetitions) {
		this.hideValuesRepetitions = hideValuesRepetitions;
	}
}
