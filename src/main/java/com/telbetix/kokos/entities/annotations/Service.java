/*
 * Declares a runtime type annotation with a required name. Its ServiceParameter array defaults to
 * empty, so parameters may be omitted.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
	String name();
	ServiceParameter[] serviceParameters() default {};
}
