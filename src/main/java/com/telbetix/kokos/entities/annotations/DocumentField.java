/*
 * Declares a repeatable runtime field annotation naming a required document key. The data source
 * id is optional, and repeats are wrapped in DocumentFields.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(DocumentFields.class)
public @interface DocumentField {
	String dataSourceId() default "";
	String key();
}
