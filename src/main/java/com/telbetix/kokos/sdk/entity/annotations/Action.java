package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a runtime-discoverable entity action.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Action {

	String id();

	String description();

	String exec();

	// Format is module name, slash, icon name.
	String icon(); // UI module name and Bootstrap Icon name, e.g. "messages/env-fill"
}
