/*
 * Declares a runtime method annotation with four required strings: id, description, exec and icon.
 * Code that scans annotated methods reads them through reflection.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
	String id();
	String description();
	String exec();
	String icon();
}
