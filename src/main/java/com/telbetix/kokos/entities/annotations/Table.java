/*
 * Declares a repeatable runtime type annotation. Every attribute has a default, so a bare Table is
 * legal, and readOnly is the string false rather than a boolean.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Tables.class)
public @interface Table {
	String dataSourceId() default "";
	String name() default "";
	String query() default "";
	String readOnly() default "false";
}
