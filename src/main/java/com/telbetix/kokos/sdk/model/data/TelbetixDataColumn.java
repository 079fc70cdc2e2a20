/*
 * Describes one column of a data table for JSON exchange through Jackson, ignoring unknown
 * properties and writing only non-null fields. Its columns list holds further columns of the same
 * type, so a column can nest sub-columns to any depth, each serialized the same way.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataColumn extends DynamicAttributeMap
{

	/**
	 * The only field marked required in the JSON mapping.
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

	/**
	 * Integer wrappers keep an absent size or precision null and out of the JSON, where an int
	 * field would write 0.
	 */
	@JsonProperty("maxLength")
	private Integer maxLength;

	@JsonProperty("length")
	private Integer length;

	@JsonProperty("integers")
	private Integer integers;

	@JsonProperty("decimals")
	private Integer decimals;

	@JsonProperty("formula")
	private String formula;

	@JsonProperty("shape")
	private String shape;

	@JsonProperty("useAs")
	private String useAs;

	@JsonProperty("helper")
	private String helper;

	@JsonProperty("hideValuesRepetitions")
	private Boolean hideValuesRepetitions;

	@JsonProperty("tooltip")
	private Boolean tooltip;

	@JsonProperty("srcFun")
	private String srcFun;

	@JsonProperty("map")
	private String map;
	
	@JsonProperty("fun")
	private String fun;

	@JsonProperty("data")
	private Map<String, Object> data;

	public void setUseAs(String useAs)
	{
		this.useAs = useAs;
	}

	public String getUseAs()
	{
		return this.useAs;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Returns the wrapper, so a column whose JSON had no "visible" yields null here, and unboxing
	 * it without a null check throws NullPointerException.
	 */
	public Boolean isVisible()
	{
		return visible;
	}

	public void setVisible(Boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * The annotation keeps the written name "isEditable", matching the field's annotation.
	 */
	@JsonProperty("isEditable")
	public Boolean isEditable()
	{
		return isEditable;
	}

	public void setEditable(Boolean editable)
	{
		isEditable = editable;
	}

	public String getFill()
	{
		return fill;
	}

	public void setFill(String fill)
	{
		this.fill = fill;
	}

	public TelbetixDataObj getObj()
	{
		return this.obj;
	}

	public void setObj(TelbetixDataObj obj)
	{
		this.obj = obj;
	}

	public Integer getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(Integer maxLength)
	{
		this.maxLength = maxLength;
	}

	public Integer getLength()
	{
		return length;
	}

	public void setLength(Integer length)
	{
		this.length = length;
	}

	public Integer getIntegers()
	{
		return integers;
	}

	public void setIntegers(Integer integers)
	{
		this.integers = integers;
	}

	public Integer getDecimals()
	{
		return decimals;
	}

	public void setDecimals(Integer decimals)
	{
		this.decimals = decimals;
	}

	public String getFormula()
	{
		return formula;
	}

	public void setFormula(String formula)
	{
		this.formula = formula;
	}

	public String getShape()
	{
		return shape;
	}

	public void setShape(String shape)
	{
		this.shape = shape;
	}

	/**
	 * Both accessors carry "isKey", so the differently named isKey and setIsKey still bind to the
	 * same JSON property as the field.
	 */
	@JsonProperty("isKey")
	public Boolean isKey()
	{
		return this.isKey;
	}

	@JsonProperty("isKey")
	public void setIsKey(Boolean key)
	{
		this.isKey = key;
	}

	public Boolean getHideValuesRepetitions()
	{
		return hideValuesRepetitions;
	}

	public void setHideValuesRepetitions(Boolean hideValuesRepetitions)
	{
		this.hideValuesRepetitions = hideValuesRepetitions;
	}

	public String getHelper()
	{
		return helper;
	}

	public void setHelper(String helper)
	{
		this.helper = helper;
	}

	public Boolean getTooltip()
	{
		return tooltip;
	}

	public void setTooltip(Boolean tooltip)
	{
		this.tooltip = tooltip;
	}

	public String getSrcFun()
	{
		return srcFun;
	}

	public void setSrcFun(String srcFun)
	{
		this.srcFun = srcFun;
	}

	public String getMap()
	{
		return map;
	}

	public void setMap(String map)
	{
		this.map = map;
	}

	/**
	 * @return the fun
	 */
	public String getFun()
	{
		return fun;
	}

	/**
	 * @param fun the fun to set
	 */
	public void setFun(String fun)
	{
		this.fun = fun;
	}

	/**
	 * Returns the stored map itself, so changes the caller makes are seen by this column.
	 */
	public Map<String, Object> getData()
	{
		return data;
	}

	public void setData(Map<String, Object> data)
	{
		this.data = data;
	}

	/** The sub-columns of a nested (KS or KL) column. */
	@JsonProperty("columns")
	private List<TelbetixDataColumn> columns;

	/**
	 * Null when no sub-columns were given, and NON_NULL then leaves "columns" out of the output.
	 */
	public List<TelbetixDataColumn> getColumns() {
		return columns;
	}

	/**
	 * The list is stored as given, so later changes to it by the caller show up in this column.
	 */
	public void setColumns(List<TelbetixDataColumn> columns) {
		this.columns = columns;
	}
}
