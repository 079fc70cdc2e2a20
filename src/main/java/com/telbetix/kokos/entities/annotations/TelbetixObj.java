/*
 * Declares a runtime type annotation with required type and description strings. An optional
 * authService defaults to an empty string.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TelbetixObj {
	String type();
	String description();
	String authService() default "";
}
