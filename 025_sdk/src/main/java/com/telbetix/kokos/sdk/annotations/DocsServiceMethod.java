package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service method: the component it answers, its function, its P and INPUT parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocsServiceMethod {
	String component() default "";
	String function() default "";
	String description() default "";
	DocsServiceParam p() default @DocsServiceParam;
	DocsServiceParam input() default @DocsServiceParam;
}
