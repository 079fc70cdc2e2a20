package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a Cell of a {@link TelbetixDataTable}
 * Every cell have two mandatory attributes: value and object. The others attributes are optional.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCell extends DynamicAttributeMap {

    @JsonProperty("value")
    private String value;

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

    public TelbetixDataCell() {
    }

    /**
     * This is a shallow copy. The data, options, inputSettings, styleAttributes and obj references
     * are shared with the source, so changing one changes both.
     */
    public TelbetixDataCell(TelbetixDataCell cell) {
        // A null source gives an empty cell instead of throwing.
        if (cell != null) {
            this.obj = cell.getObj();
            this.value = cell.getValue();
            this.fun = cell.getFun();
            this.icon = cell.getIcon();
            // getData() sets an empty map on the source cell when its data is null, so copying a
            // cell can change the source.
            this.data = cell.getData();
            this.isEditable = cell.isEditable();
            this.shape = cell.getShape();
            this.mandatory = cell.isMandatory();
            this.inputSettings = cell.getInputSettings();
            this.options = cell.getOptions();
            this.tooltip = cell.isTooltip();
            this.disabled = cell.isDisabled();
            this.styleAttributes = cell.getStyleAttributes();
            this.styleName = cell.getStyleName();
            this.hasMCell = cell.getHasMCell();
            this.state = cell.getState();
        }
    }

    /**
     * Get the {@code value} attribute of the cell
     *
     * @return The value of the cell
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the {@code value} attribute of the cell
     *
     * @param value The value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the {@code obj} attribute of the cell
     *
     * @return The object of the cell
     */
    public TelbetixDataObj getObj() {
        return obj;
    }

    /**
     * Set the {@code obj} attribute of the cell
     *
     * @param obj The value to set
     */
    public void setObj(TelbetixDataObj obj) {
        this.obj = obj;
    }

    /**
     * Get the {@code options} attribute of the cell
     *
     * @return The options of the cell
     */
    public List<TelbetixDataCell> getOptions() {
        return options;
    }

    /**
     * Set the {@code options} attribute of the cell
     *
     * @param options The value to set
     */
    public void setOptions(List<TelbetixDataCell> options) {
        this.options = options;
    }

    /**
     * Get the {@code icon} attribute of the cell
     *
     * @return The icon of the cell
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Set the {@code icon} attribute of the cell
     *
     * @param icon The value to set
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Get the {@code isEditable} attribute of the cell
     *
     * @return If the value of the cell is editable
     */
    @JsonGetter("isEditable")
    public Boolean isEditable() {
        return isEditable;
    }

    /**
     * Set the {@code isEditable} attribute of the cell
     *
     * @param editable The value to set
     */
    @JsonSetter("isEditable")
    public void setEditable(Boolean editable) {
        isEditable = editable;
    }

    /**
     * Set the {@code hasMCell} attribute of the cell
     *
     * @param hasMCell The value to set
     */
    public void setHasMCell(Boolean hasMCell) {
        this.hasMCell = hasMCell;
    }

    /**
     * @see TelbetixDataCell#setHasMCell
     */
    public Boolean getHasMCell() {
        return hasMCell;
    }


    /**
     * Get the {@code mandatory} attribute of the cell
     *
     * @return If the value of the cell is mandatory
     */
    public Boolean isMandatory() {
        return mandatory;
    }

    /**
     * Set the {@code mandatory} attribute of the cell
     *
     * @param mandatory The value to set
     */
    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Get the {@code shape} attribute of the cell
     *
     * @return The shape of the cell
     */
    public String getShape() {
        return shape;
    }

    /**
     * Set the {@code shape} attribute of the cell
     *
     * @param shape The value to set
     */
    public void setShape(String shape) {
        this.shape = shape;
    }

    /**
     * Get the {@code fun} attribute of the cell
     *
     * @return The fun of the cell
     */
    public String getFun() {
        return fun;
    }

    /**
     * Set the {@code fun} attribute of the cell
     *
     * @param fun The value to set
     */
    public void setFun(String fun) {
        this.fun = fun;
    }


    /**
     * Get the {@code tooltip} attribute of the cell
     *
     * @return The tooltip of the cell
     */
    public Boolean isTooltip() {
        return tooltip;
    }

    /**
     * Set the {@code tooltip} attribute of the cell
     *
     * @param tooltip The value to set
     */
    public void setTooltip(Boolean tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Get the {@code data} attribute of the cell
     *
     * @return The data of the cell
     */
    public Map<String, Object> getData() {

        if (data == null) {
            data = new HashMap<>();
        }

        return data;
    }

    /**
     * Set the {@code data} attribute of the cell
     *
     * @param data The value to set
     */
    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Set the {@code data} attribute in cell
     *
     * @param attributeName name of the attribute/key in map to set
     * @param attributeValue value to set
     */
    public void setDataAttribute(String attributeName, Object attributeValue) {
        if (this.data == null) {
            this.data = new HashMap<>();
        }
        // The map is created on first use, so the first call replaces a null data map.
        this.data.put(attributeName, attributeValue);
    }

    /**
     * Set a {@code shapeSettings} attribute
     *
     * @param attributeKey Key/Name of the attribute
     * @param attributeValue Value to bind with the attribute
     * @throws Exception when attribute can't be created
     * @deprecated In favor of {@link TelbetixDataCell#setDataAttribute(String, Object)}
     */
    @Deprecated
    public void setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys attributeKey, Object attributeValue) throws Exception {
        // Fails unless the value's runtime class is exactly the key's declared type. A null value
        // stores the key with null.
        Map.Entry<String, Object> attribute = TelbetixDataCellShapeSettingsKeys.createAttribute(attributeKey, attributeValue);
        this.setDataAttribute(attribute.getKey(), attribute.getValue());
    }

    /**
     * Get the {@code inputSettings} attribute of the cell
     *
     * @return The inputSettings of the cell
     */
    public Map<String, Object> getInputSettings() {
        return inputSettings;
    }

    /**
     * Set the {@code inputSettings} attribute of the cell
     *
     * @param inputSettings The value to set
     */
    public void setInputSettings(Map<String, Object> inputSettings) {
        this.inputSettings = inputSettings;
    }

    /**
     * Set a {@code inputSettings} attribute
     *
     * @param attributeKey Key/Name of the attribute
     * @param attributeValue Value to bind with the attribute
     * @throws Exception when attribute can't be created
     */
    public void setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys attributeKey, Object attributeValue) throws Exception {
        Map.Entry<String, Object> attribute = TelbetixDataCellInputSettingsKeys.createAttribute(attributeKey, attributeValue);
        this.setInputSettingsAttribute(attribute.getKey(), attribute.getValue());
    }

    /**
     * Set an {@code inputSettings} attribute to the map.
     * If map is null inputSettings will be initialized
     *
     * @param attributeKey Key/Name of the attribute
     * @param attributeValue Value to bind with the attribute
     */
    public void setInputSettingsAttribute(String attributeKey, Object attributeValue) {
        // inputSettings is created on first use, but getInputSettings still returns null until a
        // value is set.
        if (this.inputSettings == null) {
            this.inputSettings = new HashMap<>();
        }
        this.inputSettings.put(attributeKey, attributeValue);
    }

    /**
     * Get the {@code disabled} attribute of the cell
     *
     * @return The disabled attribute of the cell
     */
    public Boolean isDisabled() {
        return disabled;
    }

    /**
     * Set the {@code disabled} attribute of the cell
     *
     * @param disabled The value to set
     */
    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Get the {@code styleName} attribute of the cell
     *
     * @return The styleName of the cell
     */
    public String getStyleName() {
        return styleName;
    }

    /**
     * Set the {@code styleName} attribute of the cell
     *
     * @param styleName The value to set
     */
    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }


    /**
     * Get the {@code styleAttributes} attribute of the cell
     *
     * @return The styleAttributes of the cell
     */
    public Map<String, String> getStyleAttributes() {
        return styleAttributes;
    }

    /**
     * Set the {@code styleAttributes} attribute of the cell
     *
     * @param styleAttributes The value to set
     */
    public void setStyleAttributes(Map<String, String> styleAttributes) {
        this.styleAttributes = styleAttributes;
    }

    /**
     * Set the cell state.
     * @param state the state to set
     */
    public void setState (String state) {
        this.state = state;
    }

    /**
     * Get the cell state.
     * @return state the state of the cell.
     */
    public String getState() {
        return state;
    }

}
