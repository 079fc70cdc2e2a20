/*
 * Runtime annotation for types that carries a type and a description, plus an authService that
 * stays empty unless set.
 */
package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface TelbetixObj {

	String type();

	String description();

	String authService() default "";
}
