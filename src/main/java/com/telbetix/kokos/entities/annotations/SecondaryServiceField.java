/*
 * Declares a runtime field annotation whose single boolean has no default, so every use must set
 * it.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecondaryServiceField {
	boolean showInList();
}
