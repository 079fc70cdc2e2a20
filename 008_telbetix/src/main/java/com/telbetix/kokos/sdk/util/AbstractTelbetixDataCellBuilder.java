/*
 * Collects settings for one TelbetixDataCell through chained calls, each writing straight into the
 * cell this builder holds and returning self() so the chain keeps the concrete subclass type.
 * Subclasses supply self() and build(), and reach the cell through instance(). Calls may come in
 * any order. Scalar setters replace the earlier value, while option, options and dataAttribute add
 * to what is already there.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the subclass itself, so a chained call such as value(...).decode(...) returns the subclass
 * and its own methods stay reachable.
 */
public abstract class AbstractTelbetixDataCellBuilder<T extends AbstractTelbetixDataCellBuilder<T>> {

	/**
	 * Created once per builder, and every setter below writes into this same instance.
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
	
	public T decode(String decode) {
		cell.setDecode(decode);
		return self();
	}
	
	public T obj(TelbetixDataObj obj) {
		cell.setObj(obj);
		return self();
	}
	
	public T obj(String type, String parameter) {
		TelbetixDataObj obj = new TelbetixDataObj();
		obj.setT(type);
		obj.setP(parameter);
		return obj(obj);
	}
	
	public T obj(String entityClass) {
		final TelbetixDataObj obj = new TelbetixDataObj();
		// The first two characters become the type and the rest the parameter. For example,
		// "ABxyz" gives T "AB" and P "xyz", "AB" gives T "AB" and P "", and "A" gives T "A" and P
		// "".
		obj.setT(entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass);
		obj.setP(entityClass.length() > 2 ? entityClass.substring(2) : "");
		return obj(obj);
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
	
	/**
	 * Only "UC", in any case, has an effect: it sets FORCE_UPPERCASE to true. Any other value is
	 * ignored, and a null fmt throws NullPointerException.
	 */
	public T fmt(String fmt) throws Exception {
		if ( fmt.equalsIgnoreCase("UC") ) {
			cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
		}
		return self();
	}
	
	/**
	 * With no list yet, the caller's list is passed to setOptions as is. Otherwise its items are
	 * appended to the existing list.
	 */
	public T options(List<TelbetixDataCell> options) {
		if ( cell.getOptions() != null ) {
			cell.getOptions().addAll(options);
		} else {
			cell.setOptions(options);
		}
		return self();
	}
	
	public T option(TelbetixDataCell option) {
		// Creates the list on first use, so single options can be added without calling options
		// first.
		if ( cell.getOptions() == null ) {
			cell.setOptions(new ArrayList<>());
		}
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
	 * Hands over a whole map, whereas dataAttribute adds one key and creates a HashMap when none
	 * exists.
	 */
	public T data(Map<String, Object> data) {
		cell.setData(data);
		return self();
	}
	
	public T dataAttribute(String key, Object value) {
		if ( cell.getData() == null ) {
			cell.setData(new HashMap<>());
		}
		cell.getData().put(key, value);
		return self();
	}
	
	public T inputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception {
		cell.setInputSettingsAttribute(key, value);
		return self();
	}
	
	public T disabled(Boolean disabled) {
		cell.setDisabled(disabled);
		return this.self();
	}

	public T styleName(String styleName) {
		cell.setStyleName(styleName);
		return this.self();
	}

	public T styleAttributes(Map<String, String> styleAttributes) {
		cell.setStyleAttributes(styleAttributes);
		return this.self();
	}
}
