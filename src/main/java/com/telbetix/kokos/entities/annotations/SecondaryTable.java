/*
 * Seven required strings that serve as the element type of the SecondaryTables array.
 */
package com.telbetix.kokos.entities.annotations;

public @interface SecondaryTable {
	String name();
	String driverClass();
	String connection();
	String user();
	String password();
	String keyColumn();
	String referenceColumn();
}
