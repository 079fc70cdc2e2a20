package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Null fields are left out of the JSON, and unknown incoming keys are ignored instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TelbetixDataCell extends DynamicAttributeMap {

	@JsonProperty("value")
	private String value;

	@JsonProperty("decode")
	private String decode;

	@JsonProperty("obj")
	private TelbetixDataObj obj;
	@JsonProperty("options")
	private List<TelbetixDataCell> options;

	@JsonProperty("icon")
	private String icon;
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

	@JsonProperty("state")
	private String state;

	@JsonProperty("styleAttributes")
	private Map<String, String> styleAttributes;

	@JsonProperty("inputSettings")
	private Map<String, Object> inputSettings;

	@JsonProperty("srcFun")
	private String srcFun;
	
	@JsonProperty("map")
	private String map;

	public TelbetixDataCell() {
		super();
	}

	/**
	 * Implements a copy constructor
	 */
	public TelbetixDataCell(TelbetixDataCell copy) {
		super();

		// A null source yields an empty cell instead of throwing.
		if (copy != null) {
			// Every field is copied by reference. The copy shares the options list and the data,
			// inputSettings and styleAttributes maps with the source, so changing one through
			// either cell changes the other.
			this.obj = copy.getObj();
			this.value = copy.getValue();
			this.nestedValue = copy.nestedValue;
			this.decode = copy.getDecode();
			this.fun = copy.getFun();
			this.icon = copy.getIcon();
			// getData on the source creates and stores an empty map when it has none. Both cells
			// then hold that same map.
			this.data = copy.getData();
			this.isEditable = copy.isEditable();
			this.shape = copy.getShape();
			this.mandatory = copy.isMandatory();
			this.inputSettings = copy.getInputSettings();
			this.options = copy.getOptions();
			this.tooltip = copy.isTooltip();
			this.disabled = copy.isDisabled();
			this.styleAttributes = copy.getStyleAttributes();
			this.styleName = copy.getStyleName();
			this.hasMCell = copy.getHasMCell();
			this.state = copy.getState();
			this.srcFun = copy.getSrcFun();
			this.map = copy.getMap();
		}
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the obj
	 */
	public TelbetixDataObj getObj() {
		return obj;
	}

	/**
	 * @param obj the obj to set
	 */
	public void setObj(TelbetixDataObj obj) {
		this.obj = obj;
	}

	/**
	 * @return the options
	 */
	public List<TelbetixDataCell> getOptions() {
		return options;
	}

	/**
	 * @param options the options to set
	 */
	public void setOptions(List<TelbetixDataCell> options) {
		this.options = options;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return the isEditable
	 */
	@JsonGetter("isEditable")
	public Boolean isEditable() {
		return isEditable;
	}

	/**
	 * @param isEditable the isEditable to set
	 */
	@JsonSetter("isEditable")
	public void setEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}

	public void setHasMCell(Boolean hasMCell) {
		this.hasMCell = hasMCell;
	}

	public Boolean getHasMCell() {
		return hasMCell;
	}

	/**
	 * @return the mandatory
	 */
	public Boolean isMandatory() {
		return mandatory;
	}

	/**
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(Boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * @return the shape
	 */
	public String getShape() {
		return shape;
	}

	/**
	 * @param shape the shape to set
	 */
	public void setShape(String shape) {
		this.shape = shape;
	}

	/**
	 * @return the fun
	 */
	public String getFun() {
		return fun;
	}

	/**
	 * @param fun the fun to set
	 */
	public void setFun(String fun) {
		this.fun = fun;
	}

	/**
	 * @return the tooltip
	 */
	public Boolean isTooltip() {
		return tooltip;
	}

	/**
	 * @param tooltip the tooltip to set
	 */
	public void setTooltip(Boolean tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * @return the data
	 */
	public Map<String, Object> getData() {

		// The map is created lazily, so this never returns null and callers can put into it
		// directly. A cell read this way serializes "data" as an empty object instead of leaving
		// it out.
		if (data == null) {
			data = new HashMap<String, Object>();
		}

		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * Creates the map on first use. An existing key is overwritten.
	 */
	public void setDataAttribute(String attributeName, Object attributeValue) {
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		data.put(attributeName, attributeValue);
	}

	@Deprecated
	public void setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys attributeKey, Object attributeValue)
			throws Exception {
		// Shape settings go into the data map, not into inputSettings.
		Map.Entry<String, Object> attribute = TelbetixDataCellShapeSettingsKeys.createAttribute(attributeKey, attributeValue);
		this.setDataAttribute(attribute.getKey(), attribute.getValue());
	}

	/**
	 * @return the inputSettings
	 */
	public Map<String, Object> getInputSettings() {
		// Unlike getData, this returns null until a setting is stored.
		return inputSettings;
	}

	/**
	 * @param inputSettings the inputSettings to set
	 */
	public void setInputSettings(Map<String, Object> inputSettings) {
		this.inputSettings = inputSettings;
	}

	/**
	 * Sets an input settings attribute created from a known key.
	 *
	 * @param attributeKey
	 * @param attributeValue
	 * @throws Exception
	 */
	public void setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys attributeKey, Object attributeValue)
			throws Exception {
		// If createAttribute throws, nothing is stored.
		Map.Entry<String, Object> attribute = TelbetixDataCellInputSettingsKeys.createAttribute(attributeKey, attributeValue);
		this.setInputSettingsAttribute(attribute.getKey(), attribute.getValue());
	}

	/**
	 * Puts an attribute into the input settings, creating them if missing.
	 *
	 * @param attributeName
	 * @param attributeValue
	 */
	public void setInputSettingsAttribute(String attributeName, Object attributeValue) {
		// Creates the map on first use. An existing key is overwritten.
		if (inputSettings == null) {
			inputSettings = new HashMap<String, Object>();
		}
		inputSettings.put(attributeName, attributeValue);
	}

	/**
	 * @return the disabled
	 */
	public Boolean isDisabled() {
		return disabled;
	}

	/**
	 * @param disabled the disabled to set
	 */
	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * @return the styleName
	 */
	public String getStyleName() {
		return styleName;
	}

	/**
	 * @param styleName the styleName to set
	 */
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * @return the styleAttributes
	 */
	public Map<String, String> getStyleAttributes() {
		return styleAttributes;
	}

	/**
	 * @param styleAttributes the styleAttributes to set
	 */
	public void setStyleAttributes(Map<String, String> styleAttributes) {
		this.styleAttributes = styleAttributes;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return this.state;
	}

	/**
	 * @return the srcFun
	 */
	public String getDecode() {
		return decode;
	}

	public void setDecode(String decode) {
		this.decode = decode;
	}

	public String getSrcFun() {
		return srcFun;
	}

	/**
	 * @param srcFun the srcFun to set
	 */
	public void setSrcFun(String srcFun) {
		this.srcFun = srcFun;
	}

	/**
	 * @return the map
	 */
	public String getMap() {
		return map;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(String map) {
		this.map = map;
	}

	/**
	 * A structured value (the nested rows of a KS or KL OAV), written under "value" in place of
	 * the text.
	 */
	@JsonIgnore
	private Object nestedValue;

	public void setValue(Object value) {
		if (value == null || value instanceof String) {
			this.value = (String) value;
			this.nestedValue = null;
		} else {
			this.nestedValue = value;
		}
	}

	@JsonGetter("value")
	public Object jsonValue() {
		return nestedValue != null ? nestedValue : value;
	}
}
