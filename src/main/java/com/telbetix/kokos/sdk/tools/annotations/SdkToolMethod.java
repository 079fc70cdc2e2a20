package com.telbetix.kokos.sdk.tools.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define a method for a specific {@link SdkTool}
 *<ul>
 *  <li>description: an optional description of the method</li>
 *  <li>params: optional input params definition, see {@link SdkToolMethod.Param}</li>
 *  <li>returns: optional output type (default 'void')</li>
 *</ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SdkToolMethod {
    /**
     * An empty description is kept as an empty string in the generated JSON, not omitted.
     */
    String description() default "";
	String returns() default "void";
    Param[] params() default {};

    /**
     * Annotation used to define an input param for a tool method
     *<ul>
     *  <li>name: the name of the parameter, it must be unique (within a specified SdkToolMethod)</li>
     *  <li>description: an optional description of the parameter</li>
     *  <li>type: optional parameter type (default 'String')</li>
     *  <li>allowedValues: optional array of allowed values for the param, each {@link ParamValue} must have a unique 'value'</li>
     *</ul>
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Param {
        String name();
        String description() default "";        
        String type() default "String";
        // allowedValues are not copied into the generated documentation by SdkToolProcessor, only
        // name, description and type of each param.
        ParamValue[] allowedValues() default {};
    }

    /**
     * Annotation used to define a value for a tool method param
     *<ul>
     *  <li>value: the value for the allowed value, it must be unique</li>
     *  <li>description: an optional description of the value</li>
     *</ul>
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface ParamValue {
        String value();
        String description() default "";
    }
	
}
