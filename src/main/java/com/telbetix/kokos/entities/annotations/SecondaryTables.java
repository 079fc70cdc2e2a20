/*
 * Declares a runtime type annotation holding SecondaryTable entries under tables, so uses must
 * write tables = {...}, not the bare value shorthand.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecondaryTables {
	SecondaryTable[] tables();
}
