package com.telbetix.kokos.sdk.entity;

/**
 * One attribute value of an entity slice that a KokosEntityDAOService reads or writes.
 */
public class EntityOav {

	private Object value;

	public EntityOav() {
	}

	public EntityOav(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
