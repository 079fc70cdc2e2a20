/*
 * Declares a repeatable runtime type annotation. Several on one class are wrapped in Collections.
 * Every attribute except name has a default, and readOnly is a string.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Collections.class)
public @interface Collection {
	String dataSourceId() default "";
	String name();
	String query() default "";
	String readOnly() default "false";
}
