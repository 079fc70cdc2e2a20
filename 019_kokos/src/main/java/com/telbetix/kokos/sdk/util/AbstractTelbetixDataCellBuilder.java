/*
 * Fluent builder that fills one TelbetixDataCell held from construction: each setter changes that
 * cell and returns self(), so methods a subclass adds stay chainable. Subclasses supply self() and
 * build(), and reach the cell through instance(). The object key and the cell value are linked:
 * obj() copies the key into an unset value, and objK() moves the value along when it still matches
 * the old key. Options and data entries build up across calls, and their list or map is created on
 * first use.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellOption;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * T is the concrete subclass type, so every setter can return it without a cast.
 */
public abstract class AbstractTelbetixDataCellBuilder <T extends AbstractTelbetixDataCellBuilder<T>>{

    /**
     * Single cell that every setter call writes into, created when the builder is constructed.
     */
    private final TelbetixDataCell cell = new TelbetixDataCell();

    protected TelbetixDataCell instance() {
        return cell;
    }

    public abstract T self();
    public abstract TelbetixDataCell build();

    public T value(String value) {
        cell.setValue(value);
        return self();
    }

    /**
     * The key becomes the value only when no value was set yet, so an earlier value(...) wins;
     * e.g. with no value and key "A" the value becomes "A", while a value "X" stays "X".
     */
    public T obj(TelbetixDataObj obj) {
        this.cell.setObj(obj);
        if(cell.getValue() == null && obj != null) {
            cell.setValue(obj.getK());
        }
        return self();
    }

    public T obj(String type, String parameter, String code) {
        TelbetixDataObj obj = new TelbetixDataObj();
        obj.setT(type);
        obj.setP(parameter);
        obj.setK(code);
        return obj(obj);
    }

    public T obj(String type, String parameter) {
        return obj(type, parameter, "");
    }

    /**
     * Without an object, one is created with empty type and parameter; otherwise type and
     * parameter are kept and only the key is replaced.
     */
    public T objK(String k) {
        if(cell.getObj() == null) {
            return obj("", "", k);
        }
        // A value that still equals the previous object key follows the new key.
        if (Objects.equals(cell.getValue(), cell.getObj().getK())) {
            cell.setValue(k);
        }
        return obj(cell.getObj().getT(), cell.getObj().getP(), k);
    }

    public T editable(Boolean isEditable) {
        this.cell.setEditable(isEditable);
        return self();
    }

    public T hasMCell(Boolean hasCellMFlag) {
        this.cell.setHasMCell(hasCellMFlag);
        return self();
    }

    public T mandatory(Boolean mandatory) {
        this.cell.setMandatory(mandatory);
        return self();
    }
    public T shape(String shape) {
        this.cell.setShape(shape);
        return self();
    }

    public T fun(String fun) {
        this.cell.setFun(fun);
        return self();
    }

    /**
     * Only "UC", in any letter case, is recognised and sets FORCE_UPPERCASE in the input settings;
     * any other format leaves the cell unchanged.
     */
    public T fmt(String fmt) throws Exception{
        if(fmt.equalsIgnoreCase("UC")) {
            this.cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
        }

        return self();
    }

    /**
     * Appends to an existing option list; when there is none, the given list itself becomes the
     * cell's list, so later option() calls add into it.
     */
    public T options(List<TelbetixDataCellOption> options) {

        if (this.cell.getOptions() != null) {

            this.cell.getOptions().addAll(options);;
        } else {
            this.cell.setOptions(options);
        }

        return self();
    }

    public T option(TelbetixDataCellOption option){
        if (this.cell.getOptions() == null) {
            this.cell.setOptions(new ArrayList<>());
        }
        this.cell.getOptions().add(option);
        return self();
    }

    public T icon(String icon){
        this.cell.setIcon(icon);
        return self();
    }

    public T tooltip(Boolean tooltip) {
        this.cell.setTooltip(tooltip);
        return self();
    }

    /**
     * Replaces the whole data map, dropping entries added earlier through dataAttribute().
     */
    public T data(Map<String, Object> data){
        this.cell.setData(data);
        return self();
    }

    public T dataAttribute(String key, Object value){
        if(this.cell.getData() == null) {
            this.cell.setData(new HashMap<>());
        }
        this.cell.getData().put(key, value);
        return self();
    }

    public T shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys key, Object value) throws Exception{
        this.cell.setShapeSettingsAttribute(key, value);
        return self();
    }

    public T inputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception{
        this.cell.setInputSettingsAttribute(key, value);
        return self();
    }

    public T disabled(Boolean disabled) {
        this.cell.setDisabled(disabled);
        return self();
    }

    public T styleName(String styleName){
        this.cell.setStyleName(styleName);
        return self();
    }

    public T styleAttributes(Map<String, String> styleAttributes){
        this.cell.setStyleAttributes(styleAttributes);
        return self();
    }

}
