package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a function of a service: the component it answers, the function, what it does, and the FUN parts it
 * reads (objects 1 to 6, P and INPUT; P and INPUT may list several parameters).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocsServiceMethod {
	String component() default "";
	String function();
	String description() default "";
	DocsServiceParam obj1() default @DocsServiceParam;
	DocsServiceParam obj2() default @DocsServiceParam;
	DocsServiceParam obj3() default @DocsServiceParam;
	DocsServiceParam obj4() default @DocsServiceParam;
	DocsServiceParam obj5() default @DocsServiceParam;
	DocsServiceParam obj6() default @DocsServiceParam;
	/**
	 * P and INPUT default to empty arrays, meaning no parameters are listed.
	 */
	DocsServiceParam[] p() default {};
	DocsServiceParam[] input() default {};
}
