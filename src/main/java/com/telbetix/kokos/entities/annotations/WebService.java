/*
 * Runtime-visible marker on fields or types describing a web service call; endpoint, method and
 * parameters are required, while data source id and name default to empty.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to add sub entities from a web service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface WebService {
	String dataSourceId() default "";

	String name() default "";

	String endpoint();

	String method();

	ServiceParameter[] serviceParameters();
}
