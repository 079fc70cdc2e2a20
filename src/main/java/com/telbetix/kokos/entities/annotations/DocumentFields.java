/*
 * Container holding repeated DocumentField annotations on a single field, as named by its
 * Repeatable declaration.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DocumentFields {
	DocumentField[] value();
}
