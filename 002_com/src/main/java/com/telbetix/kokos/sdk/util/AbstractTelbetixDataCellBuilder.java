package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Self-typed builder: T is the concrete subclass, so chained calls keep its type. Every setter
 * writes into one TelbetixDataCell, so the cell is shared by all build calls on the same builder.
 */
public abstract class AbstractTelbetixDataCellBuilder<T extends AbstractTelbetixDataCellBuilder<T>> {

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

    public T obj(TelbetixDataObj obj) {
        cell.setObj(obj);
        // value is copied from obj.k only when value is still unset, so value(...) called before
        // obj(...) is preserved.
        if (cell.getValue() == null && obj != null) {
            cell.setValue(obj.getK());
        }
        return self();
    }

    /**
     * Always builds a new TelbetixDataObj and replaces any previous obj.
     */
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
     * This method sets obj.k, and value too if it is not set yet. It can be used
     * when obj type and obj parameter are already defined and we are just
     * replacing obj.k
     * 
     * @param k the value to set
     * @return T The builder itself
     */
    public T objK(String k) {
        // With no obj yet, type and parameter become empty strings; otherwise they are kept and
        // only k changes.
        if (cell.getObj() == null) {
            return obj("", "", k);
        } else {
            // A value that still equals the previous object key follows the new key.
            if (Objects.equals(cell.getValue(), cell.getObj().getK())) {
                cell.setValue(k);
            }
            return obj(cell.getObj().getT(), cell.getObj().getP(), k);
        }
    }

    public T editable(Boolean isEditable) {
        cell.setEditable(isEditable);
        return self();
    }

    public T hasMCell(Boolean hasCellMFlag) {
        cell.setHasMCell(hasCellMFlag);
        return self();
    }

    public T mandatory(Boolean mandatory) {
        cell.setMandatory(mandatory);
        return self();
    }

    public T shape(String shape) {
        cell.setShape(shape);
        return self();
    }

    public T fun(String fun) {
        cell.setFun(fun);
        return self();
    }

    public T fmt(String fmt) throws Exception {
        // Only "UC" (any case) has an effect; other formats are ignored. A null fmt throws a
        // NullPointerException.
        if(fmt.equalsIgnoreCase("UC")){
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
        }
        return self();
    }

    public T options(List<TelbetixDataCell> options) {
        // Appends into the list already held by the cell. A list passed in earlier becomes owned
        // by the cell and is mutated by later calls.
        if (cell.getOptions() != null)
            cell.getOptions().addAll(options);
        else
            cell.setOptions(options);
        return self();
    }

    public T option(TelbetixDataCell option) {
        if (cell.getOptions() == null)
            cell.setOptions(new ArrayList<>());
        cell.getOptions().add(option);
        return self();
    }

    public T icon(String icon) {
        cell.setIcon(icon);
        return self();
    }

    public T tooltip(Boolean tooltip) {
        cell.setTooltip(tooltip);
        return self();
    }

    /**
     * Replaces the whole map; dataAttribute after this writes into the caller's map.
     */
    public T data(Map<String, Object> data) {
        cell.setData(data);
        return self();
    }

    public T dataAttribute(String key, Object value) {
        if (cell.getData() == null) {
            cell.setData(new HashMap<>());
        }
        cell.getData().put(key, value);
        return self();
    }

    /**
     * @deprecated Use AbstractTelbetixDataCellBuilder.inputSettingsAttribute instead.
     * @param key TelbetixDataCellShapeSettingsKeys
     * @param value Object
     * @return T builder
     * @throws Exception if the attribute cannot be set
     */
    @Deprecated
    public T shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys key, Object value) throws Exception {
        cell.setShapeSettingsAttribute(key, value);
        return self();
    }

    public T inputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception {
        cell.setInputSettingsAttribute(key, value);
        return self();
    }

    public T disabled(Boolean disabled) {
        cell.setDisabled(disabled);
        return self();
    }

    public T styleName(String styleName) {
        cell.setStyleName(styleName);
        return self();
    }

    public T styleAttributes(Map<String, String> styleAttributes) {
        cell.setStyleAttributes(styleAttributes);
        return self();
    }

    public T state(String state) {
        cell.setState(state);
        return self();
    }

}
