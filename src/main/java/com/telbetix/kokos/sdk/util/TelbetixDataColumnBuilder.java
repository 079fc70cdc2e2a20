/*
 * Builds a TelbetixDataColumn through chained setters that write into one held column and return
 * this. The private constructor means instances come only from builder(). build() returns that
 * held column itself, so setters called after build still change the object already returned.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.HashMap;
import java.util.Map;
import java.util.List;

public class TelbetixDataColumnBuilder {

	private final TelbetixDataColumn column = new TelbetixDataColumn();

	/**
	 * Private, so callers must go through builder().
	 */
	private TelbetixDataColumnBuilder() {
		super();
	}
	
	public static TelbetixDataColumnBuilder builder() {
		return new TelbetixDataColumnBuilder();
	}
	
	/**
	 * Returns the held instance, not a copy, so two calls return the same column.
	 */
	public TelbetixDataColumn build() {
		return column;
	}
	
	public TelbetixDataColumnBuilder name(String name) {
		column.setName(name);
		return this;
	}
	
	public TelbetixDataColumnBuilder title(String title) {
		column.setTitle(title);
		return this;
	}
	
	public TelbetixDataColumnBuilder visible(Boolean visible) {
		column.setVisible(visible);
		return this;
	}
	
	public TelbetixDataColumnBuilder editable(Boolean editable) {
		column.setEditable(editable);
		return this;
	}
	
	public TelbetixDataColumnBuilder fill(String fill) {
		column.setFill(fill);
		return this;
	}
	
	public TelbetixDataColumnBuilder obj(TelbetixDataObj obj) {
		column.setObj(obj);
		return this;
	}
	
	/**
	 * Replaces any earlier obj with a new one split like the cell builder does. "XYabc" gives T
	 * "XY" and P "abc", and a one-character string becomes T with an empty P. A null argument
	 * throws NullPointerException.
	 */
	public TelbetixDataColumnBuilder obj(String obj) {
		column.setObj(new TelbetixDataObj());
		column.getObj().setT(obj.length() > 1 ? obj.substring(0, 2) : obj);
		column.getObj().setP(obj.length() > 2 ? obj.substring(2) : "");
		return this;
	}
	
	/**
	 * Stores type and parameter exactly as given, with no two-character split.
	 */
	@Deprecated
	public TelbetixDataColumnBuilder obj(String type, String parameter) {
		column.setObj(new TelbetixDataObj());
		column.getObj().setT(type);
		column.getObj().setP(parameter);
		return this;
	}
	
	public TelbetixDataColumnBuilder length(Integer length) {
		column.setLength(length);
		return this;
	}
	
	public TelbetixDataColumnBuilder maxLength(Integer maxLength) {
		column.setMaxLength(maxLength);
		return this;
	}
	
	public TelbetixDataColumnBuilder integers(Integer integers) {
		column.setIntegers(integers);
		return this;
	}
	
	public TelbetixDataColumnBuilder decimals(Integer decimals) {
		column.setDecimals(decimals);
		return this;
	}

	public TelbetixDataColumnBuilder formula(String formula) {
		column.setFormula(formula);
		return this;
	}
	
	public TelbetixDataColumnBuilder shape(String shape) {
		column.setShape(shape);
		return this;
	}
	
	/**
	 * Passed on to setIsKey, so the builder name and the column property name differ.
	 */
	public TelbetixDataColumnBuilder key(Boolean key) {
		column.setIsKey(key);
		return this;
	}

	public TelbetixDataColumnBuilder hideValuesRepetitions(Boolean hideValuesRepetitions) {
		column.setHideValuesRepetitions(hideValuesRepetitions);
		return this;
	}

	public TelbetixDataColumnBuilder useAs(String useAs) {
		column.setUseAs(useAs);
		return this;
	}

	public TelbetixDataColumnBuilder helper(String helper) {
		column.setHelper(helper);
		return this;
	}

	public TelbetixDataColumnBuilder tooltip(Boolean tooltip) {
		column.setTooltip(tooltip);
		return this;
	}

	public TelbetixDataColumnBuilder srcFun(String srcFun) {
		column.setSrcFun(srcFun);
		return this;
	}

	public TelbetixDataColumnBuilder map(String map) {
		column.setMap(map);
		return this;
	}
	
	public TelbetixDataColumnBuilder fun(String fun) {
		column.setFun(fun);
		return this;
	}

	/**
	 * Hands over a whole map, as opposed to dataAttribute, which puts single entries.
	 */
	public TelbetixDataColumnBuilder data(Map<String, Object> data) {
		column.setData(data);
		return this;
	}
	
	public TelbetixDataColumnBuilder dataAttribute(String key, Object value) {
		// Creates a HashMap the first time, so entries can be added without calling data first.
		if ( column.getData() == null ) {
			column.setData(new HashMap<>());
		}
		column.getData().put(key, value);
		return this;
	}

	/**
	 * Sets the nested columns in one call, and this builder offers no per-item add for them.
	 */
	public TelbetixDataColumnBuilder columns(List<TelbetixDataColumn> columns) {
		column.setColumns(columns);
		return this;
	}
}
