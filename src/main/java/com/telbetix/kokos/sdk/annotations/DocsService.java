package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service: the name FUNs call it by (which may differ from its class name, e.g. "B£STAM_69" for class
 * Bua3STAM_69) and what it does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocsService {
	/**
	 * No default, so every annotated service must give the name FUNs use.
	 */
	String name();
	String description() default "";
}
