/*
 * Declares a repeatable runtime field annotation mapping a field to a required column name. The
 * data source id and table default to empty strings.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(Columns.class)
public @interface Column {
	String dataSourceId() default "";
	String table() default "";
	String columnName();
}
