/*
 * A runtime key and value pair with no Target, so Java permits it on any declaration.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ProgramParameter {
	String key();
	String value();
}
