/*
 * Stores one attribute value together with the type and parameter of the object class it refers
 * to, plus a read-only flag. The constructors set nothing, only the value, or type, parameter and
 * value.
 */
package com.telbetix.kokos.entities.model;

/**
 * One attribute value of an entity, typed by the object class (type and parameter) it refers to.
 */
public class EntityOav {

	private String type;

	private String parameter;

	private Object value;

	/**
	 * Starts as false, and no constructor sets it, so only setReadOnly marks a value read-only.
	 */
	private boolean readOnly;

	public EntityOav() {
	}

	public EntityOav(Object value) {
		this.value = value;
	}

	public EntityOav(String type, String parameter, Object value) {
		this.type = type;
		this.parameter = parameter;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
