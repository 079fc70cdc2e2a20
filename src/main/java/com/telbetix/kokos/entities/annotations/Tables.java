/*
 * Container holding repeated Table annotations on one type, as named by Table's Repeatable
 * declaration.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tables {
	Table[] value();
}
