/*
 * Carries one cell's display and editing attributes as JSON via Jackson, ignoring unknown
 * properties on read and omitting null fields on write. Every attribute is a wrapper or reference
 * type, so an unset value stays null and never appears in the output. The copy constructor shares
 * these references with its source, and the two attribute helpers create their maps on first use.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCell extends DynamicAttributeMap
{

	@JsonProperty("value")
	private String value;

	@JsonProperty("decode")
	private String decode;

	@JsonProperty("obj")
	private TelbetixDataObj obj;

	/**
	 * Options are themselves cells, so a cell can nest others to any depth.
	 */
	@JsonProperty("options")
	private List<TelbetixDataCell> options;

	@JsonProperty("icon")
	private String icon;

	/**
	 * Boolean rather than boolean, so "not set" is null and left out of the JSON, which keeps it
	 * distinct from false.
	 */
	@JsonProperty("isEditable")
	private Boolean isEditable;

	@JsonProperty("hasMCell")
	private Boolean hasMCell;

	@JsonProperty("mandatory")
	private Boolean mandatory;

	@JsonProperty("shape")
	private String shape;

	@JsonProperty("fun")
	private String fun;

	@JsonProperty("tooltip")
	private Boolean tooltip;

	@JsonProperty("data")
	private Map<String, Object> data;

	@JsonProperty("disabled")
	private Boolean disabled;

	@JsonProperty("styleName")
	private String styleName;

	@JsonProperty("styleAttributes")
	private Map<String, String> styleAttributes;

	@JsonProperty("inputSettings")
	private Map<String, Object> inputSettings;

	@JsonProperty("srcFun")
	private String srcFun;

	@JsonProperty("map")
	private String map;

	public TelbetixDataCell()
	{
		//Used default constructor. Do nothing.
	}

	/**
	 * Shallow copy of each field declared here: the obj, options, data, inputSettings and
	 * styleAttributes references are shared, so changing a list or map through either cell changes
	 * it for both. A null source leaves every field null.
	 */
	public TelbetixDataCell(TelbetixDataCell source)
	{
		if (source != null)
		{
			this.obj = source.getObj();
			this.value = source.getValue();
			this.decode = source.getDecode();
			this.fun = source.getFun();
			this.icon = source.getIcon();
			this.data = source.getData();
			this.isEditable = source.isEditable();
			this.shape = source.getShape();
			this.mandatory = source.isMandatory();
			this.inputSettings = source.getInputSettings();
			this.options = source.getOptions();
			this.tooltip = source.isTooltip();
			this.disabled = source.isDisabled();
			this.styleAttributes = source.getStyleAttributes();
			this.styleName = source.getStyleName();
			this.hasMCell = source.getHasMCell();
			this.srcFun = source.getSrcFun();
			this.map = source.getMap();
		}
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public TelbetixDataObj getObj()
	{
		return obj;
	}

	public void setObj(TelbetixDataObj obj)
	{
		this.obj = obj;
	}

	public List<TelbetixDataCell> getOptions()
	{
		return options;
	}

	public void setOptions(List<TelbetixDataCell> options)
	{
		this.options = options;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	/**
	 * Both accessors are pinned to "isEditable"; without the annotation the setter name
	 * setEditable would map to a property called "editable".
	 */
	@JsonGetter("isEditable")
	public Boolean isEditable()
	{
		return isEditable;
	}

	@JsonSetter("isEditable")
	public void setEditable(Boolean editable)
	{
		isEditable = editable;
	}

	public void setHasMCell(Boolean hasMCell)
	{
		this.hasMCell = hasMCell;
	}

	/**
	 * Named with get, so the property name Jackson derives, "hasMCell", already matches the
	 * field's annotated name.
	 */
	public Boolean getHasMCell()
	{
		return this.hasMCell;
	}

	public Boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(Boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public String getShape()
	{
		return shape;
	}

	public void setShape(String shape)
	{
		this.shape = shape;
	}

	public String getFun()
	{
		return fun;
	}

	public void setFun(String fun)
	{
		this.fun = fun;
	}

	public Boolean isTooltip()
	{
		return tooltip;
	}

	public void setTooltip(Boolean tooltip)
	{
		this.tooltip = tooltip;
	}

	public Map<String, Object> getData()
	{
		return data;
	}

	public void setData(Map<String, Object> data)
	{
		this.data = data;
	}

	/**
	 * Creates the map on first use so callers need not check for null; a repeated name replaces
	 * the earlier value.
	 */
	public void setDataAttribute(String attributeName, Object attributeValue)
	{
		if (this.data == null)
		{
			this.data = new HashMap<>();
		}
		this.data.put(attributeName, attributeValue);
	}

	public Map<String, Object> getInputSettings()
	{
		return inputSettings;
	}

	public void setInputSettings(Map<String, Object> inputSettings)
	{
		this.inputSettings = inputSettings;
	}

	/**
	 * Lets the enum's createAttribute turn the key and value into the entry to store, then stores
	 * it through the string overload; any exception from createAttribute propagates and nothing is
	 * stored.
	 */
	public void setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys attributeKey, Object attributeValue) throws Exception
	{
		Map.Entry<String, Object> keyValueEntry = TelbetixDataCellInputSettingsKeys.createAttribute(attributeKey, attributeValue);
		setInputSettingsAttribute(keyValueEntry.getKey(), keyValueEntry.getValue());
	}

	/**
	 * Same lazy creation and overwrite rule as setDataAttribute, applied to inputSettings.
	 */
	public void setInputSettingsAttribute(String attributeName, Object attributeValue)
	{
		if (this.inputSettings == null)
		{
			this.inputSettings = new HashMap<>();
		}
		this.inputSettings.put(attributeName, attributeValue);
	}

	public Boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled(Boolean disabled)
	{
		this.disabled = disabled;
	}

	public String getStyleName()
	{
		return styleName;
	}

	public void setStyleName(String styleName)
	{
		this.styleName = styleName;
	}

	public Map<String, String> getStyleAttributes()
	{
		return styleAttributes;
	}

	public void setStyleAttributes(Map<String, String> styleAttributes)
	{
		this.styleAttributes = styleAttributes;
	}

	public String getDecode()
	{
		return decode;
	}

	public void setDecode(String decode)
	{
		this.decode = decode;
	}

	public String getSrcFun()
	{
		return srcFun;
	}

	public void setSrcFun(String srcFun)
	{
		this.srcFun = srcFun;
	}

	/**
	 * @return the map
	 */
	public String getMap()
	{
		return map;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(String map)
	{
		this.map = map;
	}
}
