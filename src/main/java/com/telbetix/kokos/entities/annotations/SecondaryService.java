/*
 * Declares a runtime type annotation with required name, endpoint and method strings. It also
 * takes a required array of ServiceParameter name and value entries.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecondaryService {
	String name();
	String endpoint();
	String method();
	ServiceParameter[] serviceParameters();
}
