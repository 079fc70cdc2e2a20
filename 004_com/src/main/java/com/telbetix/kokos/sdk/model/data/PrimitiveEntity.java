/*
 * Maps two entity class strings that get their own cell handling to constants, and fromEntityClass
 * returns null for any other string.
 */
package com.telbetix.kokos.sdk.model.data;

public enum PrimitiveEntity {
	BOOLEAN("V2SI/NO"),
	BUTTON("J4BTN");

	private final String entityClass;

	PrimitiveEntity(String entityClass) {
		this.entityClass = entityClass;
	}

	public static PrimitiveEntity fromEntityClass(String entityClass) {
		for (PrimitiveEntity e : PrimitiveEntity.values()) {
			if (e.entityClass.equals(entityClass)) return e;
		}
		return null;
	}
}
