/*
 * Names four entity operations: find by id, create, update and delete.
 */
package com.telbetix.kokos.sdk.entity.model;

public enum EntityOperation {
	FIND_BY_ID,
	CREATE,
	UPDATE,
	DELETE;
}
