/*
 * A runtime name and value pair with no Target, used as array elements by Service and
 * SecondaryService.
 */
package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceParameter {
	String name();
	String value();
}
