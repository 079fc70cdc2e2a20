package com.telbetix.kokos.sdk.tools.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define a tool for SDKs
 *<ul>
 * <li>name: the name of the tool, it must be unique</li>
 * <li>description: an optional description of the tool</li>
 *</ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkTool {
    /**
     * The name becomes the JSON file name written by SdkToolProcessor, so two tools with the same
     * name overwrite each other's file.
     */
    String name();
    String description() default "";
}
