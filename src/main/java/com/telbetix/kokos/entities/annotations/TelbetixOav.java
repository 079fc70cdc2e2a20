/*
 * Declares a runtime field annotation with three required strings, id, type and description, none
 * of which has a default.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TelbetixOav {
	String id();
	String type();
	String description();
}
