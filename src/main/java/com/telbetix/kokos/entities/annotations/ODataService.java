/*
 * Declares a runtime type annotation with a required data source id and api. It also has optional
 * parameters and an OData version that defaults to the string 2.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ODataService {
	String dataSourceId();	
	String api();
	String parameters() default "";
	String odataVersion() default "2";
}
