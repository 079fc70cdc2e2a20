/*
 * Declares a runtime field annotation with two optional strings that default to empty, so it may
 * be placed with no arguments.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Filter {
	String fieldFunction() default "";
	String fieldValueFunction() default "";
}
