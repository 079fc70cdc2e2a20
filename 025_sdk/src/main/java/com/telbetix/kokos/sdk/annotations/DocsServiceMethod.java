package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents one function of a FUN service: the component it answers, its objects, its P and INPUT
 * parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocsServiceMethod {
	String component();
	String function();
	String description() default "";
	DocsServiceParam obj1() default @DocsServiceParam;
	DocsServiceParam obj2() default @DocsServiceParam;
	DocsServiceParam obj3() default @DocsServiceParam;
	DocsServiceParam[] p() default {};
	DocsServiceParam[] input() default {};
}
