package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service method: the FUN component and function it answers, and what its objects, P
 * and INPUT hold.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocsServiceMethod {
	String component() default "";
	String function() default "";
	String description() default "";
	DocsServiceParam obj1() default @DocsServiceParam;
	DocsServiceParam obj2() default @DocsServiceParam;
	DocsServiceParam obj3() default @DocsServiceParam;
	DocsServiceParam obj4() default @DocsServiceParam;
	DocsServiceParam obj5() default @DocsServiceParam;
	DocsServiceParam obj6() default @DocsServiceParam;
	DocsServiceParam p() default @DocsServiceParam;
	DocsServiceParam input() default @DocsServiceParam;
}
