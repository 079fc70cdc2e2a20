package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for building TelbetixDataCell instances using the builder pattern.
 * This class provides methods to set various properties of a data cell and must be extended.
 *
 * @param <T> the type of the builder, allowing for method chaining
 */
public abstract class AbstractTelbetixDataCellBuilder<T extends AbstractTelbetixDataCellBuilder<T>> {
    
    /**
     * One cell per builder instance: build() hands out this same object, so reusing a builder
     * after build changes the previously built cell.
     */
    private final TelbetixDataCell cell = new TelbetixDataCell();

    /**
     * Provides access to the TelbetixDataCell being built.
     *
     * @return the TelbetixDataCell being constructed
     */
    protected TelbetixDataCell instance() {
        return this.cell;
    }

    /**
     * Returns the builder instance, must be implemented by subclasses.
     *
     * @return the current builder instance
     */
    public abstract T self();

    /**
     * Builds and returns the constructed TelbetixDataCell.
     *
     * @return the constructed TelbetixDataCell instance
     */
    public abstract TelbetixDataCell build();

    /**
     * Sets the value of the data cell.
     *
     * @param value the value to set
     * @return the builder instance for method chaining
     */
    public T value(final String value) {
        cell.setValue(value);
        // self() lets subclass builders return their own type, keeping subclass-specific methods
        // available in a chain.
        return self();
    }

    /**
     * Sets the decode string for the data cell.
     *
     * @param decode the decode string to set
     * @return the builder instance for method chaining
     */
    public T decode(final String decode) {
        cell.setDecode(decode);
        return self();
    }

    /**
     * Sets the object for the data cell.
     *
     * @param value the TelbetixDataObj to set
     * @return the builder instance for method chaining
     */
    public T obj(final TelbetixDataObj value) {
        cell.setObj(value);
        return self();
    }

    /**
     * Sets the type and parameter of the object for the data cell.
     *
     * @param t the type of the object
     * @param p the parameter of the object
     * @return the builder instance for method chaining
     */
    public T obj(final String t, final String p) {
        TelbetixDataObj value = new TelbetixDataObj();
        value.setT(t);
        value.setP(p);
        // Delegates so both obj overloads replace any previous object on the cell.
        return obj(value);
    }

    /**
     * Sets the class of the object for the data cell.
     *
     * @param nt combination of type and parameter
     * @return the builder instance for method chaining
     */
    public T obj(final String nt) {
        // The first two characters are the type and the rest the parameter, e.g. "CNCLI" gives
        // t="CN", p="CLI"; "C" gives t="C", p="". A null nt throws NullPointerException.
        TelbetixDataObj value = new TelbetixDataObj();
        value.setT(nt.length() > 1 ? nt.substring(0, 2) : nt);
        value.setP(nt.length() > 2 ? nt.substring(2) : "");
        return obj(value);
    }

    /**
     * Sets whether the data cell is editable.
     *
     * @param value true if the cell is editable, false otherwise
     * @return the builder instance for method chaining
     */
    public T editable(final Boolean value) {
        cell.setEditable(value);
        return self();
    }

    /**
     * Sets whether the data cell has an 'M' cell.
     *
     * @param value true if the cell has an 'M' cell, false otherwise
     * @return the builder instance for method chaining
     */
    public T hasMCell(final Boolean value) {
        cell.setHasMCell(value);
        return self();
    }

    /**
     * Sets whether the data cell is mandatory.
     *
     * @param value true if the cell is mandatory, false otherwise
     * @return the builder instance for method chaining
     */
    public T mandatory(final Boolean value) {
        cell.setMandatory(value);
        return self();
    }

    /**
     * Sets the shape of the data cell.
     *
     * @param value the shape to set
     * @return the builder instance for method chaining
     */
    public T shape(final String value) {
        cell.setShape(value);
        return self();
    }

    /**
     * Sets the function associated with the data cell.
     *
     * @param value the function to set
     * @return the builder instance for method chaining
     */
    public T fun(final String value) {
        cell.setFun(value);
        return self();
    }

    /**
     * Sets the format of the data cell.
     *
     * @param value the format to set
     * @return the builder instance for method chaining
     * @throws Exception if the input setting cannot be applied
     */
    public T fmt(String value) throws Exception {
        // Only "UC" (any case) has an effect, setting FORCE_UPPERCASE; other values are silently
        // ignored and a null value throws NullPointerException.
        if(value.equalsIgnoreCase("UC")) {
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
        }
        return self();
    }

    /**
     * Adds multiple options to the data cell.
     *
     * @param value a list of TelbetixDataCell options to add
     * @return the builder instance for method chaining
     */
    public T options(final List<TelbetixDataCell> value) {
        // Appends to an existing list, which must then be mutable; otherwise the caller's list
        // itself becomes the cell's options and later option() calls add into it.
        if (cell.getOptions() != null) {
            cell.getOptions().addAll(value);
        } else {
            cell.setOptions(value);
        }
        return self();
    }

    /**
     * Adds a single option to the data cell.
     *
     * @param value the TelbetixDataCell option to add
     * @return the builder instance for method chaining
     */
    public T option(final TelbetixDataCell value) {
        // Lazily creates a mutable list so single options can be added without a prior options()
        // call.
        if (cell.getOptions() == null) {
            cell.setOptions(new ArrayList<>());
        }
        cell.getOptions().add(value);
        return self();
    }

    /**
     * Sets the icon associated with the data cell.
     *
     * @param value the icon to set
     * @return the builder instance for method chaining
     */
    public T icon(final String value) {
        cell.setIcon(value);
        return self();
    }

    /**
     * Sets whether the data cell has a tooltip.
     *
     * @param value true if the cell has a tooltip, false otherwise
     * @return the builder instance for method chaining
     */
    public T tooltip(final Boolean value) {
        cell.setTooltip(value);
        return self();
    }

    /**
     * Sets the entire data map for the cell.
     *
     * @param value the map of data attributes to set
     * @return the builder instance for method chaining
     */
    public T data(final Map<String, Object> value) {
        cell.setData(value);
        return self();
    }

    /**
     * Adds a specific attribute to the data map.
     *
     * @param key   the key of the attribute
     * @param value the value of the attribute
     * @return the builder instance for method chaining
     */
    public T dataAttribute(final String key, final Object value) {
        // Lazily creates the map; if data() was given an immutable map, put will fail.
        if (cell.getData() == null) {
            cell.setData(new HashMap<>());
        }
        cell.getData().put(key, value);
        return self();
    }
    
    /**
     * Sets an input settings attribute for the data cell.
     *
     * @param key   the key of the input settings attribute
     * @param value the value of the input settings attribute
     * @return the builder instance for method chaining
     */
    public T inputSettingsAttribute(final TelbetixDataCellInputSettingsKeys key, final Object value) throws Exception  {
    	// Unlike fmt, applies any key/value pair; exceptions from the cell propagate to the
    	// caller.
    	cell.setInputSettingsAttribute(key, value);
        return self();
    }

    /**
     * Sets whether the data cell is disabled.
     *
     * @param value true if the cell is disabled, false otherwise
     * @return the builder instance for method chaining
     */
    public T disabled(final Boolean value) {
        cell.setDisabled(value);
        return self();
    }

    /**
     * Sets the style name for the data cell.
     *
     * @param styleName the name of the style
     * @return the builder instance for method chaining
     */
    public T styleName(final String styleName) {
        cell.setStyleName(styleName);
        return self();
    }

    /**
     * Sets the style attributes for the data cell.
     *
     * @param styleAttributes a map of style attributes
     * @return the builder instance for method chaining
     */
    public T styleAttributes(final Map<String, String> styleAttributes) {
        cell.setStyleAttributes(styleAttributes);
        return self();
    }

    /**
     * Sets the state of the data cell.
     *
     * @param state the state to set
     * @return the builder instance for method chaining
     */
    public T state(final String state) {
        cell.setState(state);
        return self();
    }

    /**
     * Sets the source function for the data cell.
     *
     * @param srcFun the source function to set
     * @return the builder instance for method chaining
     */
    public T srcFun(final String srcFun) {
        cell.setSrcFun(srcFun);
        return self();
    }

    /**
     * Sets the map associated with the data cell.
     *
     * @param map the map to set
     * @return the builder instance for method chaining
     */
    public T map(final String map) {
        cell.setMap(map);
        return self();
    }
}
