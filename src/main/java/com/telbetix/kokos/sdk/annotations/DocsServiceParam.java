/*
 * Runtime-retained field annotation, so reflection can read it while the program runs. Unset
 * members default to empty strings, false and an empty array.
 */
package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service parameter
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DocsServiceParam {
	String param() default "";
	boolean optional() default false;
	String description() default "";
	/** Alternative forms of the parameter. */
	String[] params() default {};
}
